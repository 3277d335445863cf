/*
 * Blocking, line-based TCP client with a ten-second limit on connecting and on each read. write
 * sends one EUC-KR line, and readLine reads one reply line while leaving the rest of the stream in
 * the public inputStream for the caller to read as file data.
 */
package kr.co.valreto.android.orangefile.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 다운로드용 블로킹 TCP 클라이언트 (EUC-KR, 한 줄 단위)
 */
public class SocketClient {

    public Socket socket;
    public InputStream inputStream;
    private OutputStream outputStream;
    private final int timeout = 10000;

    public void connect(String host, int port) throws IOException {
        // Any earlier socket is closed first, so the same object can reconnect.
        close();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void write(String line) throws IOException {
        outputStream.write((line + "\n").getBytes("euc-kr"));
        outputStream.flush();
    }

    // 줄바꿈까지만 읽는다 : 뒤따르는 바이트는 파일 내용
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reading one byte at a time keeps any buffer from swallowing file bytes after the
        // newline. The loop stops at '\n' or at the end of the stream, and trim then drops a
        // trailing '\r' and spaces.
        while ((b = inputStream.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return new String(line.toByteArray(), "euc-kr").trim();
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // if socket close fail...
        }
    }
}
