/*
 * Checks how the main screen builds its process list from the output of ps, and how ShellCommand
 * talks to the force-stop helper through files under /data/local/tmp. A fake ps script written to
 * PS prints canned text. The files are removed after each test, so one test's script or pid cannot
 * carry into the next.
 */
package com.talrevik.utilits.hibernate;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  /** The test run puts target/fakebin first on PATH (pom.xml). */
  private static final File PS = new File("target/fakebin/ps");
  /**
   * The helper's pid file, and the file that receives the package to stop.
   */
  private static final File PID = new File("/data/local/tmp/wuh_pid.txt");
  private static final File PKG = new File("/data/local/tmp/wuh_pkg.txt");
  private final AppState state = Device.app();

  @After
  public void clean() {
    PS.delete();
    PID.delete();
    PKG.delete();
  }

  /**
   * Creates missing parent directories first, because neither target/fakebin nor /data/local/tmp
   * has to exist beforehand.
   */
  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  /**
   * Writes a script that prints the given text through a quoted heredoc, so nothing in it is
   * expanded. It then hands Device.run one process for the app's own package, builds
   * HibernateActivity and returns its title followed by the list rows.
   */
  private List<String> mainScreen(String ps) throws Exception {
    write(PS, "#!/bin/sh\ncat <<'EOF'\n" + ps + "EOF\n");
    PS.setExecutable(true);
    Device.run(Device.process(state.getPackageName(), 1, 100));
    Device.idle();
    HibernateActivity activity = Robolectric.buildActivity(HibernateActivity.class).setup().get();
    List<String> rows = new ArrayList<>(List.of(activity.getTitle().toString()));
    rows.addAll(Device.rows(activity.findViewById(R.id.id_process_listview)));
    return rows;
  }

  @Test
  public void processListFallsBackToPsOutput() throws Exception {
    Device.install("com.example.mail", "Mail", false);
    Device.install("com.example.news", "News", false);
    Device.install("com.example.game", "Game", false);
    Device.install("com.example.top", "Top", false);
    state.foreground = "com.example.top";
    state.Flags[0] = true;
    String header = "USER PID PPID VSIZE RSS PRIO NICE RTPRI SCHED WCHAN PC NAME\n";
    List<String> rows = mainScreen(header
        + "u0_a1 101 1 1000 100 16 0 0 0 ffff 0000 S com.example.mail\n"
        + "u0_a2 102 1 1000 100 20 0 0 0 ffff 0000 S com.example.news:remote\n"
        + "u0_a3 103 1 1000 100 x 0 0 0 ffff 0000 S com.example.game\n"
        + "u0_a4 104 1 1000 100 20 0 0 0 ffff 0000 S com.example.top\n"
        + "u0_a5 105 1 1000 100 20 0 0 0 ffff 0000 S com.talrevik.utilits.hibernate\n"
        + "u0_a6 106 1 1000 100 20 0 0 0 ffff 0000 S com.example.gone\n"
        + "root 107 1 1000 100 20 0 0 0 ffff 0000 S /system/bin/vold\n"
        + "root 108 1 1000 100 20 0 0 0 ffff 0000 S zygote\n"
        + "root 109 1 1000 100 20 0 0 0 ffff 0000 S short.name\n"
        + "root 110 1 1000 100 20 0 0 0 ffff com.example.short\n");
    // Six rows are listed, sorted by label. Priority 16 reads as Background and 20 as Foreground,
    // a :remote suffix is cut back to its package, an unreadable priority shows as Priority 404
    // and an uninstalled package shows as Unknown. The four root rows, one of them short a column,
    // give no entry.
    assertEquals(List.of("Hibernate (6)",
        "Game | com.example.game, PID:103, Priority 404, 0MB",
        "Hibernate | com.talrevik.utilits.hibernate, PID:105, Foreground, 0MB",
        "Mail | com.example.mail, PID:101, Background, 0MB",
        "News | com.example.news, PID:102, Empty, 0MB",
        "Top | com.example.top, PID:104, Foreground, 0MB",
        "Unknown | com.example.gone, PID:106, Foreground, 0MB"), rows);

    // Output whose header lacks the full column set yields an empty list.
    assertEquals(List.of("Hibernate (0)"), mainScreen("PID NAME\n101 com.example.mail\n"));

    // A row placed after 3000 filler rows is still found, so long output is read to its end.
    rows = mainScreen(header
        + "root 2 1 0 0 20 0 0 0 ffff 0000 S kworker/0:0\n".repeat(3000)
        + "u0_a1 101 1 1000 100 16 0 0 0 ffff 0000 S com.example.mail\n");
    assertEquals(List.of("Hibernate (1)", "Mail | com.example.mail, PID:101, Background, 0MB"), rows);
  }

  @Test
  public void forceStopHelperIsCheckedByItsPidAndGivenThePackage() throws Exception {
    // Without a pid file the check fails, and pid 999999 also fails, while the test JVM's own live
    // pid passes, so the pid in the file has to belong to a running process.
    assertFalse(ShellCommand.cmdCheckDaemon());
    write(PID, "999999\n");
    assertFalse(ShellCommand.cmdCheckDaemon());
    write(PID, ProcessHandle.current().pid() + "\n");
    assertTrue(ShellCommand.cmdCheckDaemon());

    // cmdForceStop hands over the package by writing it, ending in a newline, to PKG.
    ShellCommand.cmdForceStop("com.example.mail");
    assertEquals("com.example.mail\n", Files.readString(PKG.toPath()));
  }
}
