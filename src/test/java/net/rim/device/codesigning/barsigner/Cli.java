package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs BarSigner as the README starts it: in its own JVM, with its own user home, so that its
 * System.exit and static state stay there.
 */
class Cli {

    final File home;

    Cli(File home) {
        this.home = home;
    }

    /** What one run printed and its exit code. */
    static class Result {
        final int code;
        final String out;
        final String err;

        Result(int code, String out, String err) {
            this.code = code;
            this.out = out;
            this.err = err;
        }

        String all() {
            return out + err;
        }

        @Override
        public String toString() {
            return "exit " + code + "\n" + out + err;
        }
    }

    Result run(String... args) throws IOException, InterruptedException {
        return runWith(new String[0], args);
    }

    /** Runs with extra JVM options (system properties) before the main class. */
    Result runWith(String[] jvmOptions, String... args) throws IOException, InterruptedException {
        return start(new ArrayList<String>(), jvmOptions, args);
    }

    /** Runs under bash's ulimit -f, so that writing past that many KiB to any file fails. */
    Result runWithFileLimit(int kib, String... args) throws IOException, InterruptedException {
        return start(new ArrayList<String>(Arrays.asList("bash", "-c", "ulimit -f " + kib + "; exec \"$@\"", "bash")),
            new String[0], args);
    }

    private Result start(List<String> command, String[] jvmOptions, String... args)
            throws IOException, InterruptedException {
        command.addAll(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(jvmOptions));
        command.add(BarSigner.class.getName());
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        Process process = new ProcessBuilder(command).directory(home)
            .redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Result result = new Result(process.exitValue(),
            new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
            new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
        out.delete();
        err.delete();
        return result;
    }

    /** The local storage folder BarSigner uses under this home on Linux. */
    File storage() {
        return new File(home, ".rim");
    }
}
