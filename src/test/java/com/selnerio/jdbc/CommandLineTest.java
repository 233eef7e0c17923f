package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs Driver.main in its own JVM, as a user runs the driver's command line.
 */
class CommandLineTest {

    /** Runs the command line with the given arguments; returns what it printed, after checking it exited with 0. */
    static String run(String... args) throws IOException, InterruptedException {
        return run(List.of(), args);
    }

    /** The same, with options for the JVM. */
    static String run(List<String> jvmOptions, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(Paths.get("target", "classes").toAbsolutePath().toString());
        command.add("com.selnerio.jdbc.Driver");
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    @Test
    void helpAndBadArgumentsPrintTheUsage() throws Exception {
        for (String[] args : new String[][] { {}, { "--help" }, { "-?" } })
            assertTrue(run(args).contains("Usage: com.selnerio.jdbc.Driver options"));
        String out = run("--bogus", "--version");
        assertTrue(out.startsWith("--bogus: illegal argument"), out);
        assertTrue(out.contains("--ping=<url>"), out);
        assertTrue(run("-ping").startsWith("-ping: missing url argument"));
    }

    @Test
    void versionAndSystemProperties() throws Exception {
        assertTrue(run("--version").contains("3.42.3"));
        assertTrue(run("--sysprop").contains("java.version="));
    }

    @Test
    void errorsListEveryCodeWithStateAndText() throws Exception {
        String text = run("--errors");
        assertTrue(text.matches("(?s).*-22000\\s+0A000\\s+\\S.*"), text);
        assertTrue(text.matches("(?s).*-22042\\s+08003\\s+\\S.*"), text);
        String html = run("--errors", "--errorshtml");
        assertTrue(html.contains("<table"), html);
        assertTrue(html.contains("<td>-22000</td>"), html);
    }
}
