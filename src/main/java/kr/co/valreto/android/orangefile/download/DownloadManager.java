/*
 * Runs a file download, keeping all state in static fields shared by a worker thread, two timers
 * and a UI handler. start resets sockets and counters, then the worker checks the user with the
 * item server, prepares the local file, gets the file server's address and key from the item
 * server, requests the file from the current offset and streams it to disk. A one-second progress
 * timer measures speed and progress from the file on disk and calls completeDownload at 100%,
 * while a ping timer keeps the item session alive. Failures post text to the handler and send a
 * cancel.
 */
package kr.co.valreto.android.orangefile.download;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.valreto.android.orangefile.DownloadController;
import kr.co.valreto.android.orangefile.MainActivity;
import kr.co.valreto.android.orangefile.adapter.model.DownloadItem;
import kr.co.valreto.android.orangefile.common.AppUtil;
import kr.co.valreto.android.orangefile.common.FileChecker;
import kr.co.valreto.android.orangefile.common.Logger;
import kr.co.valreto.android.orangefile.common.NetworkUtil;
import kr.co.valreto.android.orangefile.common.SocketClient;

// 다운로드 담당 클래스
public class DownloadManager
{

    // 필드 선언
    private static SocketClient controlSocket = new SocketClient();
    /**
     * itemSocket carries the exchange with the item server (check, request, pings, cancel and
     * completion commands) and downloadSocket carries the file request and body; controlSocket is
     * only closed and recreated in resetState.
     */
    private static SocketClient itemSocket = new SocketClient();
    private static SocketClient downloadSocket = new SocketClient();
    /**
     * Volatile because the worker thread, both timer threads and handler code read it, and
     * cancelDownload and completeDownload clear it from other threads; clearing it stops the read
     * loop and makes timer ticks do nothing.
     */
    public static volatile boolean downloading = false;
    /**
     * Adapter position the progress timer reads its item from; this class never assigns it.
     */
    public static int downloadPosition;

    private static DownloadItem currentItem;
    /**
     * Both timers are recreated in start because cancelTimers cancels them, and a cancelled
     * java.util.Timer throws IllegalStateException on any later schedule.
     */
    private static Timer progressTimer;
    private static Timer pingTimer;
    private static int retryCount;
    public static String errorMessage = "";
    public static String userName = "";
    public static String downloadDir = "";
    public static Thread downloadThread;

    /**
     * Counts bytes read from the socket in this session only, not bytes already on disk; lastBytes
     * holds its value at the previous progress tick.
     */
    private static long bytesDownloaded;
    private static long lastBytes;
    private static int sampleIndex;
    private static int sampleCount;
    /**
     * Ring buffer of the last ten per-tick byte deltas; sampleIndex is the next slot to write and
     * sampleCount how many slots hold real samples, up to 10.
     */
    private static long[] speedSamples = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int statusCode;

    // 핸들러 선언
    private static DownloadHandler uiHandler = new DownloadHandler(MainActivity.instance);

    /**
     * Forwards each message to the activity's handleUiMessage; what 1 carries text in obj, and
     * what 2 is sent when progress starts, on cancel and for the "c" command.
     */
    public static class DownloadHandler extends Handler
    {
        /**
         * Weak so a queued message doesn't keep a destroyed activity alive; once it is collected,
         * messages are dropped.
         */
        private final WeakReference<MainActivity> activityRef;

        public DownloadHandler(MainActivity activity)
        {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity activity = activityRef.get();
            if (activity != null)
            {
                activity.handleUiMessage(msg);
            }
        }
    }

    // 메서드 선언

    // 다운로드 진행
    public static void downloadFile()
    {
        // Runs on the worker thread after connectOrangeServer and checkConnectOrangeFile succeed;
        // setting downloading here is also what lets the ping and progress timers start doing
        // work.
        downloading = true;
        Logger.info("Start File Download : " + currentItem.fileNameRaw);
        FileChecker.getFileSize(downloadDir, currentItem.fileNameRaw);

        // Server-reported total; the loop ends once the local file length reaches it.
        long fileSize = Long.parseLong(currentItem.fileSize);
        // 200 KB read buffer; a single read may return fewer bytes.
        int bufferSize = 1024 * 200;
        int len = 0;
        long readSize = 0;
        boolean success = false;
        byte[] buf = new byte[bufferSize];
        RandomAccessFile downloadFile = null;

        try
        {
            if (downloadSocket.isConnected())
            {
                downloadFile = new RandomAccessFile(downloadDir + "/" + currentItem.fileNameRaw, "rw");
                // Resumes after any bytes already in the file, matching the offset sent in the
                // dnfl request from fileSizeRead.
                readSize = downloadFile.length();
                downloadFile.seek(readSize);

                // Ticks begin one second later and repeat every second until the timers are
                // cancelled.
                startProgressTimer(downloadPosition);

                while (downloading)
                {
                    // Blocks until data arrives; -1 means the server closed the stream.
                    len = downloadSocket.inputStream.read(buf);

                    if (len == -1)
                    {
                        break;
                    }

                    bytesDownloaded += len;

                    // Checked items and the two listed user names skip all header XOR handling,
                    // here and after completion.
                    if (currentItem.checked || userName.equals("sampleuser") || userName.equals("samplefirm"))
                    {
                    }
                    else
                    {
                        // 파일 앞부분 10KB 는 0x6f 로 XOR 되어 전송됨
                        if (readSize < 1024 * 10)
                        {
                            // Only bytes whose absolute file offset is below 10240 are XORed.
                            // Example: readSize 8000 and len 4096 XORs buf[0..2239], since 8000 +
                            // 2240 = 10240, and leaves the rest.
                            for (int i = 0; i < len; i++)
                            {
                                if (readSize + i < 1024 * 10)
                                {
                                    buf[i] = (byte) (buf[i] ^ (byte) 0x6f);
                                }
                            }
                        }
                    }

                    // Advanced only after the XOR step, which needs the offset of the chunk's
                    // first byte.
                    readSize += len;

                    downloadFile.write(buf, 0, len);

                    // A chunk that reaches or passes the expected size ends the loop without
                    // another read.
                    if (readSize >= fileSize)
                    {
                        success = true;
                        break;
                    }
                }

                // Success does not call completeDownload; the progress timer sees 100% on its next
                // tick and completes there.
                if (success == true)
                {
                    if (currentItem.checked || userName.equals("sampleuser") || userName.equals("samplefirm"))
                    {

                    }
                    else
                    {
                        // 완료 후 앞부분 10KB 를 다시 XOR 하여 저장
                        downloadFile.seek(0);
                        int headerSize = 1024 * 10;
                        byte[] headBuf = new byte[headerSize];
                        // A file shorter than 10240 bytes gives a smaller len, so only bytes that
                        // exist are rewritten.
                        len = downloadFile.read(headBuf, 0, headerSize);

                        // Each header byte is XORed once more with 0x6f, so the first 10240 bytes
                        // on disk end up as they arrived over the socket.
                        for (int i = 0; i < len; i++)
                        {
                            headBuf[i] = (byte) (headBuf[i] ^ (byte) 0x6f);
                        }

                        // Seek back again because the read moved the file pointer past the header.
                        downloadFile.seek(0);
                        downloadFile.write(headBuf, 0, len);
                    }

                    Logger.info("End File Download : " + currentItem.fileName);

                }
                else if (downloading)
                {
                    // 파일을 다 받기 전에 서버가 연결을 끊은 경우
                    postMessage(currentItem.serverNick + " 서버 연결 실패 #1");
                    // Reached only when the stream ended early while downloading was still true; a
                    // user cancel clears the flag first, so this branch is skipped then.
                    cancelDownload();
                }
            }
            else
            {
                // Only stores the text; nothing is posted from this branch.
                errorMessage = currentItem.serverNick + " 서버 연결 실패 #1";
            }
        }
        catch (Exception e)
        {
            Logger.info("download exception : " + e.getMessage());
            // Any I/O or parse failure during the transfer is treated as a cancel, which also
            // notifies the item server.
            cancelDownload();
        }
        finally
        {
            // The socket and file are closed on each path, including after a cancel.
            downloadSocket.close();

            try
            {
                if (downloadFile != null)
                {
                    downloadFile.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Sends a one-line command over itemSocket and logs instead of throwing on failure; "c" also
     * sends a what-2 message carrying the command to the handler.
     */
    public static void sendItemServer(String command)
    {
        try
        {
            // itemSocket is null only between its close and recreation in resetState.
            if (itemSocket == null)
            {
                Logger.info("mItemSocket null");
                return;
            }

            if (itemSocket.isConnected())
            {
                itemSocket.write(command);

                if (command.equals("c"))
                {
                    Message m = uiHandler.obtainMessage();
                    m.what = 2;
                    m.obj = command;
                    uiHandler.sendMessage(m);
                }
            }
            else
            {
                Logger.info("sendItemServer mItemSocket Closed");
            }
        }
        catch (Exception e)
        {
            Logger.info("sendItemServer Exception : " + e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread just long enough to reset state and spawn the worker; all
     * network steps happen on downloadThread.
     */
    public static void start(DownloadItem item)
    {
        currentItem = item;

        // Must come before the worker starts, since every network step uses the fresh sockets
        // created there.
        resetState();

        statusCode = 0;

        progressTimer = new Timer();
        pingTimer = new Timer();

        downloadThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Steps run in order: user status with the item server, then the local file, then
                // the server handshake and transfer.
                if (checkOrangeItem())
                {
                    if (checkDownloadFile())
                    {
                        runDownloadSequence();
                    }
                    else
                    {

                    }
                }
                else
                {
                    Logger.info(errorMessage);
                }

            }
        });

        downloadThread.start();
    }

    /**
     * Each tick hops onto uiHandler because it reads and updates adapter items; position is
     * captured once, so ticks keep reading the same list slot.
     */
    private static void startProgressTimer(final int position)
    {
        uiHandler.sendEmptyMessage(2);

        progressTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (downloading)
                        {
                            // Progress comes from the file length on disk rather than the socket
                            // counter, so it includes bytes from earlier sessions.
                            DownloadItem di = (DownloadItem) DownloadController.adapter.getItem(position);
                            long readSize = FileChecker.getFileSize(downloadDir, di.fileNameRaw);
                            // Delta since the last tick, i.e. bytes per one-second period.
                            speedSamples[sampleIndex] = bytesDownloaded - lastBytes;
                            lastBytes = bytesDownloaded;
                            sampleIndex++;

                            if (sampleIndex >= 10)
                            {
                                sampleIndex = 0;
                            }

                            if (sampleCount < 10)
                            {
                                sampleCount++;
                            }

                            long totalSpeed = 0;

                            for (int i = 0; i < sampleCount; i++)
                            {
                                totalSpeed += speedSamples[i];
                            }

                            // Average over filled slots; sampleCount is at least 1 here since it
                            // was just incremented. Example: ticks of 100000, 300000 and 200000
                            // bytes give 600000 / 3 = 200000 bytes per second.
                            long avgSpeed = totalSpeed / sampleCount;

                            di.speed = Long.toString(avgSpeed);

                            // Integer percent: 512000 of 2048000 bytes gives 51200000 / 2048000 =
                            // 25.
                            int progress = (int) (readSize * 100 / Long.parseLong(di.fileSize));
                            di.setFileSizeRead(Long.toString(readSize));
                            di.setProgress(progress);

                            // At 100% the download is finished here, not in downloadFile; the next
                            // list item starts automatically only on Wi-Fi.
                            if (progress >= 100)
                            {
                                di.setProgress(100);

                                // completeDownload cancels the timers, so this is the last tick
                                // that does work.
                                completeDownload();
                                DownloadController.showDownloadNotification("다운로드완료", di.fileName, "");

                                DownloadController.updateDownloadStatus(di.fileName, 2);
                                // The list is reloaded before index 0 is started, so startDownload
                                // gets the refreshed first item.
                                DownloadController.loadDownloadList();

                                if (DownloadController.adapter.getCount() > 0)
                                {
                                    if (NetworkUtil.isConnected(DownloadController.activity))
                                    {
                                        if (NetworkUtil.getNetworkType(DownloadController.activity) == ConnectivityManager.TYPE_WIFI)
                                        {
                                            DownloadController.startDownload(0);
                                        }
                                    }
                                }
                            }

                            DownloadController.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Queues a what-1 message whose obj is the text to show.
     */
    private static void postMessage(String msg)
    {
        Message m = uiHandler.obtainMessage();
        m.what = 1;
        m.obj = msg;
        uiHandler.sendMessage(m);
    }

    /**
     * Opens itemSocket, sends the mkus request with a fresh random key, user, the item's orange
     * value, server nick, file name and folder attribute, and reads one line. On success it stores
     * secureKey, serverIp and serverPort on currentItem for connectOrangeServer and
     * checkConnectOrangeFile, and starts the ping timer.
     */
    public static boolean connectItemServer()
    {
        boolean ret = true;
        errorMessage = "";

        try
        {
            String write = "";

            try
            {
                write = String.format("MOBI/mkus %s|%s|%d|%s|%s|%d", AppUtil.getRandomKey(), DownloadManager.userName, currentItem.orange, currentItem.serverNick, currentItem.fileName, Integer.parseInt(currentItem.folderAttr));

                if (itemSocket == null)
                {
                    itemSocket = new SocketClient();
                }

                itemSocket.connect("relay.host.example", 9992);

                if (itemSocket.isConnected())
                {
                    itemSocket.write(write);

                    String result = itemSocket.readLine();

                    Logger.info("socket write : " + write);
                    Logger.info("socket read : " + result);

                    // Fields are split on '|': field 0 "false" means refusal with the reason in
                    // field 1; otherwise fields 1, 3 and 4 are key, host and port, so a success
                    // reply needs at least five fields or the index access throws into the catch
                    // below and returns false.
                    if (result.length() > 0)
                    {
                        String[] resultArray = result.split("\\|");

                        if (resultArray.length >= 2)
                        {
                            if (resultArray[0].equals("false"))
                            {
                                // 실패
                                errorMessage = resultArray[1];
                                postMessage(errorMessage);
                                // Returns before the final postMessage, so the refusal is posted
                                // once.
                                return false;
                            }
                            else
                            {
                                // 성공
                                currentItem.secureKey = resultArray[1];
                                currentItem.serverIp = resultArray[3];
                                currentItem.serverPort = resultArray[4];

                                try
                                {
                                    // Sends "p" every five seconds after one second, but only
                                    // while downloading is true, which downloadFile sets later.
                                    pingTimer.scheduleAtFixedRate(new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (downloading)
                                            {
                                                sendItemServer("p");
                                            }
                                        }
                                    }, 1000, 5000);
                                }
                                catch (Exception e)
                                {
                                    Logger.error("connectItem #1 : " + e.getMessage());
                                }
                            }
                        }
                        else
                        {
                            // 잘못된 프로토콜
                            errorMessage = "프로토콜이 일치하지 않습니다.";
                            Logger.info(errorMessage);
                            ret = false;
                        }
                    }
                    else
                    {
                        errorMessage = "ITEM 서버 연결 실패";
                        Logger.info(errorMessage);
                        ret = false;
                    }
                }
                else
                {
                    errorMessage = "ITEM 서버 연결 실패";
                    ret = false;
                }
            }
            catch (Exception e2)
            {
                ret = false;
                Logger.error("connectItem #1 : " + e2.getMessage());
            }
        }
        catch (Exception e)
        {
            Logger.error("connectItem #2 : " + e.getMessage());
        }

        // Errors set by any branch above are posted once here.
        if (!errorMessage.equals(""))
        {
            postMessage(errorMessage);
        }
        return ret;
    }

    /**
     * Tells the item server "c", clears downloading so the read loop and timer ticks stop, cancels
     * both timers, then on the handler refreshes the list and unchecks the item.
     */
    public static void cancelDownload()
    {
        Logger.info("--- 다운로드 취소");

        // 서버에 취소전달
        sendItemServer("c");

        downloading = false;

        cancelTimers();

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                DownloadController.adapter.notifyDataSetChanged();
                DownloadController.setItemChecked(currentItem.position, false);
            }
        });

        // A what-2 message is sent here and also from sendItemServer("c") when the socket is
        // connected.
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Reports completion to the item server, moves the file to its final name, posts the
     * completion text and stops the timers; called from a progress tick.
     */
    public static void completeDownload()
    {
        Logger.info("--- 다운로드 완료");
        String sendMessage = "o";

        // Items with note "C" report "a:" plus their hash instead of "o".
        if (currentItem.note.equals("C"))
        {
            Logger.info("제휴컨텐츠 : a:" + currentItem.hash);
            sendMessage = "a:" + currentItem.hash;
        }

        sendItemServer(sendMessage);

        if (currentItem.checked || userName.equals("sampleuser") || userName.equals("samplefirm"))
        {

        }
        else
        {
            File f1 = new File(downloadDir + "/" + currentItem.fileNameRaw);
            File f2 = new File(downloadDir + "/" + currentItem.fileName);

            // Renames the raw-named file to fileName; if the rename fails the file keeps its raw
            // name and only the log line is skipped.
            boolean res = f1.renameTo(f2);

            if (res)
            {
                Logger.info("file rename finished");
            }
        }

        postMessage("다운로드완료\n" + currentItem.fileName);

        downloading = false;

        cancelTimers();
    }

    /**
     * Closes and replaces all three sockets and zeros the speed statistics, so a new download
     * starts with fresh connections and counters.
     */
    private static void resetState()
    {
        if (controlSocket != null)
        {
            controlSocket.close();
            controlSocket = null;
        }

        controlSocket = new SocketClient();

        if (itemSocket != null)
        {
            itemSocket.close();
            itemSocket = null;
        }

        itemSocket = new SocketClient();

        if (downloadSocket != null)
        {
            downloadSocket.close();
            downloadSocket = null;
        }

        downloadSocket = new SocketClient();

        for (int i = 0; i < speedSamples.length; i++)
        {
            speedSamples[i] = 0;
        }

        bytesDownloaded = 0;
        lastBytes = 0;
        sampleIndex = 0;
        sampleCount = 0;
    }

    /**
     * Rejects names that resolve outside downloadDir, then either finds a partial file and records
     * its length in fileSizeRead as the resume offset, or creates an empty file with offset "0". A
     * file already at or past the expected size is reported as already downloaded and stops the
     * sequence.
     */
    private static boolean checkDownloadFile()
    {
        Logger.info("START checkDownloadFile() : " + currentItem.fileName);

        if (!isInsideDownloadDir(currentItem.fileNameRaw) || !isInsideDownloadDir(currentItem.fileName))
        {
            Logger.info("잘못된 파일명 : " + currentItem.fileName);
            return false;
        }

        // 파일 체크
        if (FileChecker.exists(downloadDir, currentItem.fileNameRaw))
        {
            long fileSize = FileChecker.getFileSize(downloadDir, currentItem.fileNameRaw);
            currentItem.fileSizeRead = Long.toString(fileSize);

            if (Long.parseLong(currentItem.fileSize) <= fileSize)
            {
                postMessage("이미 다운받은 파일입니다.");
                return false;
            }
        }
        else
        {
            if (FileChecker.createFile(downloadDir, currentItem.fileNameRaw) == false)
            {
                Logger.info("파일생성실패2 : " + currentItem.fileNameRaw);
                return false;
            }

            currentItem.fileSizeRead = "0";
        }

        Logger.info("END checkDownloadFile() : " + currentItem.fileNameRaw);

        return true;
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks; the separator appended to the
     * base stops a sibling such as "dl2" matching base "dl", and the length check rejects the
     * directory itself. Example: "../x" resolves outside and returns false; "." resolves to the
     * base without its trailing separator and also returns false.
     */
    private static boolean isInsideDownloadDir(String name)
    {
        if (name == null)
        {
            return false;
        }

        try
        {
            String basePath = new File(downloadDir + "/").getCanonicalPath();

            if (!basePath.endsWith(File.separator))
            {
                basePath = basePath + File.separator;
            }

            String targetPath = new File(downloadDir + "/" + name).getCanonicalPath();
            return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Each step runs only if the previous one returned true; on any failure the item server gets
     * "c" and the item is unchecked on the handler.
     */
    private static void runDownloadSequence()
    {
        boolean orangeItem = connectItemServer();
        orangeItem = orangeItem && connectOrangeServer();
        boolean orangeFile = orangeItem && checkConnectOrangeFile();

        if (orangeItem && orangeFile)
        {
            // 다운로드 루틴 진행
            downloadFile();
        }
        else
        {
            // 오렌지아이템서버 다운로드 취소
            sendItemServer("c");

            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadController.adapter.notifyDataSetChanged();
                    DownloadController.setItemChecked(currentItem.position, false);
                }
            });
        }
    }

    /**
     * Sends chki with a fresh random key and the user name, and accepts only a reply of at least
     * three fields whose field 1 echoes that key; field 0 "false" logs field 2 and fails, anything
     * else stores field 2 as the item's rank and succeeds.
     */
    private static boolean checkOrangeItem()
    {
        boolean ret = false;

        try
        {
            try
            {
                errorMessage = "";

                if (itemSocket == null)
                {
                    itemSocket = new SocketClient();
                }

                itemSocket.connect("relay.host.example", 9992);

                String appKey = AppUtil.getRandomKey();
                String write = String.format("MOBI/chki %s|%s", appKey, DownloadManager.userName);
                Logger.info("socket write : " + write);
                itemSocket.write(write);
                String result = itemSocket.readLine();
                Logger.info("socket read : " + result);

                if (result.length() > 0)
                {
                    String[] resultArray = result.split("\\|");

                    if (resultArray.length < 3)
                    {
                        errorMessage = "프로토콜이 일치하지 않습니다 #10001";
                    }
                    else
                    {
                        if (appKey.equals(resultArray[1]))
                        {
                            if (resultArray[0].equals("false"))
                            {
                                Logger.info(resultArray[2]);
                            }
                            else
                            {
                                currentItem.rank = Integer.parseInt(resultArray[2]);
                                ret = true;
                            }
                        }
                        else
                        {
                            errorMessage = "프로토콜이 일치하지 않습니다 #10002";
                        }
                    }
                }
                else
                {
                    errorMessage = "ITEM 서버 연결 실패";
                }

            }
            catch (Exception e)
            {
                Logger.error("checkOrangeItem #1 : " + e.getMessage());
            }
        }
        catch (Exception e2)
        {
            Logger.error("checkOrangeItem #2 : " + e2.getMessage());
        }

        if (!errorMessage.equals(""))
        {
            postMessage(errorMessage);
        }

        return ret;
    }

    /**
     * Connects downloadSocket to the host and port taken from the mkus reply; a port that doesn't
     * parse as an int lands in the catch with the #2 message.
     */
    private static boolean connectOrangeServer()
    {
        boolean ret = false;

        try
        {
            errorMessage = "";

            downloadSocket.connect(currentItem.serverIp, Integer.parseInt(currentItem.serverPort));

            if (!downloadSocket.isConnected())
            {
                errorMessage = currentItem.serverNick + " 서버 연결 실패#1";
                Logger.info("연결실패");
            }
            else
            {
                ret = true;
                Logger.info("연결성공#2");
            }
        }
        catch (Exception e)
        {
            Logger.error("connectOrangeServer #1 : " + e.getMessage());
            errorMessage = currentItem.serverNick + " 서버 연결 실패#2";
        }

        if (!errorMessage.equals(""))
        {
            postMessage(errorMessage);
        }

        return ret;
    }

    /**
     * Sends dnfl over downloadSocket with a fresh key, the user, folder and file name joined by
     * one backslash, the orange value, the secure key and fileSizeRead as the resume offset. Field
     * 0 of the reply must echo the key and field 1 be "ok"; "no" and "mk" carry an optional reason
     * in field 2, and "re" gets a fixed message.
     */
    private static boolean checkConnectOrangeFile()
    {
        Logger.info("---checkConnectOrangeFile() : " + currentItem.fileName);

        boolean ret = false;

        try
        {
            String appKey = AppUtil.getRandomKey();
            errorMessage = "";
            String write = String.format("MOBI/dnfl %s|%s|%s\\%s|%d|%s|%d", appKey, DownloadManager.userName, currentItem.folder, currentItem.fileName, currentItem.orange, currentItem.secureKey, Long.parseLong(currentItem.fileSizeRead));
            Logger.info("checkConnectOrangeFile socket write : " + write);

            if (downloadSocket.socket.isClosed())
            {
                errorMessage = currentItem.serverNick + " 서버 연결 실패 #1";
                Logger.info(errorMessage);
                ret = false;
            }
            else
            {
                Logger.info("연결되어 있음");
                ret = true;
            }

            if (ret)
            {
                ret = false; // only a reply of ok with this request's key lets the download go on
                downloadSocket.write(write);
                String result = downloadSocket.readLine();
                Logger.info("checkConnectOrangeFile socket read : " + result);

                if (result.length() > 0)
                {
                    String[] resultArray = result.split("\\|");

                    Logger.info("randKey : " + appKey);
                    Logger.info("result[0] : " + resultArray[0]);
                    Logger.info("result[1] : " + resultArray[1]);

                    if (resultArray[1].equals("ok") && resultArray[0].equals(appKey))
                    {
                        ret = true;
                        Logger.info("debug #1 : " + resultArray[1]);
                    }

                    if (resultArray[1].equals("no"))
                    {
                        ret = false;

                        if (resultArray.length > 2)
                        {
                            errorMessage = resultArray[2];
                        }
                    }

                    if (resultArray[1].equals("mk"))
                    {
                        ret = false;

                        if (resultArray.length > 2)
                        {
                            errorMessage = resultArray[2];
                        }
                    }

                    if (resultArray[1].equals("re"))
                    {
                        ret = false;
                        errorMessage = "오렌지 갯수가 변경되었습니다.\n서버 목록을 다시 갱신 후 시도해주세요";
                    }
                }
                else
                {
                    errorMessage = currentItem.serverNick + " 서버 연결 실패 #2";
                    // Returns directly, so this text is stored in errorMessage but not posted.
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("checkConnectOrangeFile #1 : " + e.getMessage());
        }

        if (!errorMessage.equals(""))
        {
            postMessage(errorMessage);
        }

        return ret;
    }

    /**
     * The null checks cover a call before any start; afterwards both timers are dead and start
     * must create new ones.
     */
    private static void cancelTimers()
    {
        if (progressTimer != null)
        {
            progressTimer.cancel();
        }

        if (pingTimer != null)
        {
            pingTimer.cancel();
        }
    }
}
