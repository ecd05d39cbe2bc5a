package com.ralnetia.yeelightmusic.Utils;

import kotlin.jvm.internal.Intrinsics;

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

    /**
     * Blocks until one client connects. A failure opening the port is rethrown, while a failure in
     * accept or stream setup is swallowed and leaves writer null.
     */
    public final void acceptClient() {
        try {
            this.serverSocket = new ServerSocket(this.port);
            try {
                ServerSocket server = this.serverSocket;
                if (this.serverSocket == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("serverSocket");
                }

                Socket socket = server.accept();
                Intrinsics.checkExpressionValueIsNotNull(socket, "serverSocket.accept()");
                this.clientSocket = socket;
                OutputStreamWriter streamWriter = new OutputStreamWriter(clientSocket.getOutputStream());
                this.writer = new BufferedWriter(streamWriter);

            } catch (Exception ignored) {
            }
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only tells the compiler this branch ends.
            throw rethrow(thrown);
        }

    }

    public final void send(String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");

        // Errors are dropped, including a missing writer before a client connects. Flushing after
        // each write sends the message at once.
        try {
            BufferedWriter output = writer;
            output.write(message);
            BufferedWriter flushed = writer;
            flushed.flush();
        } catch (Exception ignored) {
        }

    }

    public final void close() throws IOException {
        try {
            Socket client = clientSocket;
            client.close();
        } catch (Exception ignored) {
        }

        // Throws when acceptClient never ran, since serverSocket is then unset.
        ServerSocket server = serverSocket;
        if (server == null) {
            Intrinsics.throwUninitializedPropertyAccessException("serverSocket");
        }
        server.close();
    }

    public SocketServer(int port) {
        this.port = port;
    }

    // Lets a checked exception pass without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
