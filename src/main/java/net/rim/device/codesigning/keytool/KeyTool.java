package net.rim.device.codesigning.keytool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the JDK's key tool with the given arguments. Unless the arguments say otherwise, keys are
 * EC (secp521r1), keystores PKCS12 and certificates valid for ten years. Exits with the key
 * tool's exit code when it fails.
 */
public class KeyTool {

    private static final String[][] DEFAULTS = {
        { "-keyalg", "EC", "-groupname", "secp521r1" }, { "-storetype", "PKCS12" }, { "-validity", "3650" } };

    public static void main(String[] args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        if (command.contains("-genkeypair")) {
            for (String[] option : DEFAULTS) {
                if (!command.contains(option[0])) {
                    command.addAll(Arrays.asList(option));
                }
            }
        }
        int code = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (code != 0) {
            System.exit(code);
        }
    }
}
