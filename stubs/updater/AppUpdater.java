/*
 * Stand-in for the program's updater (the classpath resource updater/app-updater.jar that
 * WindowsInstallerHelper runs as: java -jar app-updater.jar <installer> <app exe> <app pid> <install dir>).
 * It prints WAITING_FOR_APP_PROCESS, waits for that process to end, then records the installer it
 * would have run in app-updater.log beside the installer. It installs nothing.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;

public class AppUpdater {
    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: app-updater <installer> <app exe> <app pid> <install dir>");
            System.exit(2);
        }
        System.out.println("WAITING_FOR_APP_PROCESS");
        System.out.flush();
        ProcessHandle.of(Long.parseLong(args[2])).ifPresent(process -> process.onExit().join());
        File installer = new File(args[0]);
        try (FileWriter log = new FileWriter(new File(installer.getAbsoluteFile().getParentFile(), "app-updater.log"), true)) {
            log.write(Instant.now() + " would run " + installer.getAbsolutePath() + " for " + args[1] + " into " + args[3] + "\n");
        }
    }
}
