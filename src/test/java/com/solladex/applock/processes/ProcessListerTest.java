/*
 * Tests that read real /proc entries of this Linux machine. They start a child process whose
 * command line begins with an app-style package name, and check that ProcessInfo, Cgroup,
 * CgroupEntry and ProcStatus parse it, while the JVM's own process is rejected. They also check
 * that Cgroup and ProcStatus survive a Parcel round trip, and that ProcessLister lists the child
 * only once a launchable package of that name is installed. @Before starts the child and waits for
 * its renamed command line, and @After kills it.
 */
package com.solladex.applock.processes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.os.Parcel;

import com.solladex.applock.TestApps;
import com.solladex.applock.processes.models.Cgroup;
import com.solladex.applock.processes.models.CgroupEntry;
import com.solladex.applock.processes.models.ProcStatus;
import com.solladex.applock.processes.models.ProcessInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The foreground app processes, read from /proc of this machine. */
@RunWith(RobolectricTestRunner.class)
public class ProcessListerTest {
    private Process child;
    private int pid;

    @Before
    public void startAppLikeProcess() throws Exception {
        // exec -a makes argv[0], and so /proc/<pid>/cmdline, read com.example.app. sleep 30 keeps
        // the process alive for the test.
        child = new ProcessBuilder("bash", "-c", "exec -a com.example.app sleep 30").start();
        pid = (int) child.pid();
        // Polls up to 500 times every 10 ms, so about 5 seconds, because until the exec the
        // cmdline still shows bash.
        for (int i = 0; i < 500 && !new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline"))).startsWith("com."); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void stop() {
        child.destroy();
    }

    @Test
    public void readsAnAppProcessAndRejectsOthers() throws Exception {
        ProcessInfo info = new ProcessInfo(pid);
        assertEquals("com.example.app", info.name);
        assertEquals("com.example.app", info.getPackageName());
        // The child runs as the same user, so its uid equals the JVM's own.
        assertEquals(ProcStatus.forPid((int) ProcessHandle.current().pid()).getUid(), info.uid);
        assertTrue(info.foreground);
        try {
            // The JVM's command line is not an app name, so construction throws.
            new ProcessInfo((int) ProcessHandle.current().pid());
            throw new AssertionError("the JVM is no app process");
        } catch (ProcessInfo.InvalidProcessException expected) {
        }
    }

    @Test
    public void cgroupEntriesParseFindAndSurviveAParcel() throws Exception {
        try {
            // No leading id, so it is rejected.
            new CgroupEntry("cpu:/bg_non_interactive");
            throw new AssertionError("a line without an id");
        } catch (IllegalArgumentException expected) {
        }
        Parcel parcel = Parcel.obtain();
        // Written in the order Cgroup.CREATOR reads it: the raw content string, then the typed
        // list of entries.
        parcel.writeString("3:cpu,cpuacct:/bg_non_interactive\n");
        parcel.writeTypedList(Arrays.asList(new CgroupEntry("2:memory:/"), new CgroupEntry("3:cpu,cpuacct:/bg_non_interactive")));
        parcel.setDataPosition(0);
        Cgroup cgroup = Cgroup.CREATOR.createFromParcel(parcel);
        // "cpu" is found inside the controller list "cpu,cpuacct", but the partial name "cpuacc"
        // matches nothing.
        assertEquals("/bg_non_interactive", cgroup.findEntry("cpu").group);
        assertNull(cgroup.findEntry("cpuacc"));

        Cgroup read = Cgroup.forPid(pid);
        ProcStatus status = ProcStatus.forPid(pid);
        parcel = Parcel.obtain();
        // Both objects go into one parcel and are read back in the same order.
        read.writeToParcel(parcel, 0);
        status.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Cgroup copy = Cgroup.CREATOR.createFromParcel(parcel);
        assertEquals(read.content, copy.content);
        assertEquals(read.entries.size(), copy.entries.size());
        assertEquals(status.getUid(), ProcStatus.CREATOR.createFromParcel(parcel).getUid());
    }

    @Test
    public void listsTheProcessOnlyWhenItsPackageCanBeLaunched() {
        // Nothing is installed yet, so the running child is not listed.
        assertFalse(listed());
        TestApps.install("com.example.app", "Example", false);
        assertTrue(listed());
    }

    private boolean listed() {
        for (ProcessInfo process : ProcessLister.getLaunchableProcesses(RuntimeEnvironment.getApplication())) {
            if (process.pid == pid) {
                return true;
            }
        }
        return false;
    }
}
