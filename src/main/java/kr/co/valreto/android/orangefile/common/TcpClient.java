/*
 * Opens one TCP connection on a background thread, sends a single request line in EUC-KR, then
 * reads the server's EUC-KR lines on a second thread and posts each to the handler as what 3 with
 * obj serverName + "^" + line. A failed connect or a read error posts what 0 with a message and
 * closes the connection. socket, reader and writer are shared by both threads and close(), which
 * nulls them; setHandler must be called before connect because both threads post through the
 * handler.
 */
package kr.co.valreto.android.orangefile.common;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpClient {

  private Socket socket; // 소켓
  private BufferedReader reader = null; // 읽기
  private BufferedWriter writer = null; // 쓰기

  private ReceiveThread receiveThread = null; // 받기 쓰레드
  private ConnectThread connectThread = null; // 접속 쓰레드

  private SocketAddress address; // 주소
  /**
   * Used both as the connect wait and as the read timeout, in milliseconds.
   */
  private final int timeout = 3000; // 타임아웃 3초

  private Handler handler;

  /**
   * Prefixed to every received line so the handler can tell which server sent it.
   */
  public String serverName = "";
  public String payload = "";
  public String extra = "";
  public String status = "";
  public String info = "";

  // 연결 쓰레드
  private class ConnectThread extends Thread {
    private final String request;

    public ConnectThread(String request) {
      this.request = request;
    }

    @Override
    public void run() {
      try {
        // Does nothing while a socket is still open, so a second connect before close sends no
        // request.
        if (socket == null) {
          socket = new Socket();
          // A blocked readLine then gives up after three seconds with a timeout that the receive
          // loop treats as no data yet.
          socket.setSoTimeout(timeout);
          // A linger of zero makes close reset the connection at once and discard unsent data.
          socket.setSoLinger(true, 0);

          socket.connect(address, timeout);
          writer =
              new BufferedWriter(
                  new OutputStreamWriter(socket.getOutputStream(), "euc-kr"));

          // The reader thread is started before the request is written, so it is already reading
          // when the reply arrives.
          receiveThread = new ReceiveThread();
          receiveThread.start();

          if (writer != null && request != null) {
            writer.write(request);
            // The server reads one request per line; newLine adds the platform line separator.
            writer.newLine();
            writer.flush();
          }
        }
      } catch (Exception e) {
        close();
        Message m = handler.obtainMessage();
        m.what = 0;
        m.obj = "F|소켓연결 실패";
        handler.sendMessage(m);
      }
    }
  }

  // 받기 쓰레드1
  private class ReceiveThread extends Thread {
    boolean running = false;
    String line = "";

    public void run() {
      try {
        if (socket != null) {
          running = true;
          reader =
              new BufferedReader(
                  new InputStreamReader(socket.getInputStream(), "euc-kr"));

          // 읽기작업 Running
          while (running) {
            try {
              if (reader != null) {
                line = reader.readLine(); // line

                if (line != null) {
                  Message m = handler.obtainMessage();
                  m.what = 3;
                  m.obj = serverName+"^"+line;
                  handler.sendMessage(m);
                  continue;
                }
              } else {
                break; // close() ran on another thread
              }
            } catch (InterruptedIOException e1) {
              // 읽을 내용이 없을 경우 InterruptedIOException
              continue;
            } catch (IOException e2) {
              e2.printStackTrace();
              Logger.debug("IOException : " + e2.getMessage());
              Message m = handler.obtainMessage();
              m.what = 0;
              m.obj = "#2. 네트워크에 장애가 발생하였습니다.";

              handler.sendMessage(m);
              running = false;
            }
            // Reached only when readLine returns null because the peer closed; the thread then
            // closes the connection without posting a message.
            break;
          }
          close();
        }
      } catch (Exception e2) {
        close();
      }
    }
  }

  // 생성
  public TcpClient(String host, int port) {
    // InetSocketAddress tries to resolve the host name here, on the caller's thread.
    address = new InetSocketAddress(host, port);
  }

  // 닫기
  public void close() {
    // Each stream is nulled after closing so the receive loop stops and a later connect builds a
    // new socket.
    try {
      if (reader != null) {
        reader.close();
        reader = null;
      }

      if (writer != null) {
        writer.close();
        writer = null;
      }

      if (socket != null) {
        socket.close();
        socket = null;
      }
    } catch (IOException e) {
      // if reader, writer, socket close fail...
    }
  }

  public void setHandler(Handler _handler){
    handler = _handler;
  }

  // 연결 시도
  public void connect(String request) {
    connectThread = new ConnectThread(request);
    connectThread.start();
  }

}
