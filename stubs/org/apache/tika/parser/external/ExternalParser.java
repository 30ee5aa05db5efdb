// Stands in for Apache Tika's ExternalParser, with just its helper that feeds a process's standard input.
package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class ExternalParser {
    // Closing the standard input afterwards tells the process the input has ended.
    public static void sendInput(Process process, InputStream input) {
        try (OutputStream stdin = process.getOutputStream()) {
            input.transferTo(stdin);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
