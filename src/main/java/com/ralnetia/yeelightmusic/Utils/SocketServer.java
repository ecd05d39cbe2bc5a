/*
 * Serves one TCP client for sending text: acceptClient binds the port and blocks until a client
 * connects, send writes and flushes strings to it, and close shuts the client and then the
 * listening socket. Calls must go in that order, and send drops every error, including one raised
 * before any client exists.
 */
package com.ralnetia.yeelightmusic.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public final class SocketServer {
    private final int port;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private BufferedWriter writer;

    public final void acceptClient() {
        try {
            // Errors from binding are rethrown unchecked through rethrow, while errors in accept
            // or in opening the stream are dropped and leave writer null.
            this.serverSocket = new ServerSocket(this.port);
            try {
                this.clientSocket = serverSocket.accept();
                this.writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));

            } catch (Exception ignored) {
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    public final void send(String message) {
        try {
            writer.write(message);
            // Flushing after each write sends the message at once instead of holding it in the
            // buffer.
            writer.flush();
        } catch (Exception ignored) {
        }

    }

    public final void close() throws IOException {
        try {
            clientSocket.close();
        } catch (Exception ignored) {
        }

        // Unlike the client close, errors here reach the caller, and serverSocket is only set once
        // acceptClient has run.
        serverSocket.close();
    }

    public SocketServer(int port) {
        this.port = port;
    }

    // Lets a checked exception pass without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable is thrown as is; the return
        // type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
