/*
 * Fakes a FastDFS tracker and one storage server on two local ports, serving each connection on
 * its own daemon thread until the peer quits or closes. Requests are decoded from the client's
 * binary protocol and answered from files under the data folder, and a missing file is answered
 * with status ENOENT. start runs once per JVM, and later calls return the running server whatever
 * folder they pass.
 */
package fastdfs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StructGroupStat;
import org.csource.fastdfs.StructStorageStat;

/**
 * Stand-in for a FastDFS tracker (127.0.0.1:22122) and the one storage server of group1
 * (127.0.0.1:23000), which no registry serves. Not FastDFS: it speaks the client's protocol for
 * the commands this project sends, and keeps the files under a data folder as M00/00/00/&lt;unique&gt;.&lt;ext&gt;,
 * with their metadata beside them in &lt;file&gt;-m. Start: main [data folder], default fastdfs-data.
 */
public class FastDfsServer {

    static final String GROUP = "group1";
    static final String IP = "127.0.0.1";
    static final int TRACKER_PORT = 22122;
    static final int STORAGE_PORT = 23000;
    private static FastDfsServer server;

    private final File dataDir;
    private final long startTime = System.currentTimeMillis() / 1000;

    private FastDfsServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "fastdfs-data"));
        System.out.println("FastDFS stand-in: tracker " + IP + ":" + TRACKER_PORT + ", storage " + IP + ":" + STORAGE_PORT);
        Thread.currentThread().join();
    }

    /**
     * Starts the tracker and the storage server once per JVM; a later call gives the running one.
     */
    public static synchronized FastDfsServer start(File dataDir) throws IOException {
        if (server == null) {
            new File(dataDir, "M00/00/00").mkdirs();
            FastDfsServer started = new FastDfsServer(dataDir);
            started.listen(TRACKER_PORT);
            started.listen(STORAGE_PORT);
            server = started;
        }
        return server;
    }

    private void listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(IP));
        daemon(() -> {
            while (true) {
                Socket socket = serverSocket.accept();
                daemon(() -> serve(socket));
            }
        });
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the peer went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One request after another: an 8-byte body length, a command and a status, then the body.
     * Each is answered with command 100, a status (0, or an errno such as 2 for a missing file)
     * and a body.
     */
    private void serve(Socket socket) throws IOException {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                long length;
                try {
                    length = in.readLong();
                } catch (EOFException e) {
                    return;
                }
                byte cmd = in.readByte();
                in.readByte();
                byte[] body = new byte[(int) length];
                in.readFully(body);
                if (cmd == ProtoCommon.FDFS_PROTO_CMD_QUIT) {
                    return;
                }
                byte[] answer;
                byte status = 0;
                try {
                    answer = answer(cmd, ByteBuffer.wrap(body));
                } catch (MissingFile e) {
                    answer = new byte[0];
                    status = ProtoCommon.ERR_NO_ENOENT;
                }
                out.write(ProtoCommon.packHeader(ProtoCommon.TRACKER_PROTO_CMD_RESP, answer.length, status));
                out.write(answer);
            }
        }
    }

    private static class MissingFile extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private byte[] answer(byte cmd, ByteBuffer body) throws IOException, MissingFile {
        switch (cmd) {
            case ProtoCommon.TRACKER_PROTO_CMD_SERVER_LIST_GROUP:
                return groupStat();
            case ProtoCommon.TRACKER_PROTO_CMD_SERVER_LIST_STORAGE:
                if (!GROUP.equals(text(body, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN))) {
                    throw new MissingFile();
                }
                return storageStat();
            case ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_STORE_WITHOUT_GROUP_ONE:
                return ByteBuffer.allocate(ProtoCommon.TRACKER_QUERY_STORAGE_STORE_BODY_LEN)
                        .put(field(GROUP, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN)).put(field(IP, ProtoCommon.FDFS_IPADDR_SIZE - 1))
                        .putLong(STORAGE_PORT).put((byte) 0).array();
            case ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_FETCH_ONE:
            case ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE:
                return ByteBuffer.allocate(ProtoCommon.TRACKER_QUERY_STORAGE_FETCH_BODY_LEN)
                        .put(field(GROUP, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN)).put(field(IP, ProtoCommon.FDFS_IPADDR_SIZE - 1))
                        .putLong(STORAGE_PORT).array();
            case ProtoCommon.STORAGE_PROTO_CMD_UPLOAD_FILE:
                // The store path index the client sends is read and ignored; everything is kept
                // under one path.
                body.get();
                long size = body.getLong();
                String ext = text(body, ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN);
                byte[] content = new byte[(int) size];
                body.get(content);
                // FastDFS by default spreads files over two levels of 256 subdirectories and
                // builds names from encoded file attributes; here every file lands in M00/00/00
                // under a random UUID name.
                String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
                Files.write(new File(dataDir, name).toPath(), content);
                return ByteBuffer.allocate(ProtoCommon.FDFS_GROUP_NAME_MAX_LEN + name.length()).put(field(GROUP, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN))
                        .put(name.getBytes(StandardCharsets.UTF_8)).array();
            case ProtoCommon.STORAGE_PROTO_CMD_SET_METADATA:
                int nameLength = (int) body.getLong();
                byte[] meta = new byte[(int) body.getLong()];
                // The skipped byte is the overwrite-or-merge flag: this server always overwrites
                // the metadata file with the raw bytes, where FastDFS merges when asked to.
                body.get(new byte[1 + ProtoCommon.FDFS_GROUP_NAME_MAX_LEN]);
                File file = existing(text(body, nameLength));
                body.get(meta);
                Files.write(new File(file.getPath() + "-m").toPath(), meta);
                return new byte[0];
            case ProtoCommon.STORAGE_PROTO_CMD_DELETE_FILE:
                file = existing(remoteName(body));
                Files.delete(file.toPath());
                Files.deleteIfExists(new File(file.getPath() + "-m").toPath());
                return new byte[0];
            case ProtoCommon.STORAGE_PROTO_CMD_DOWNLOAD_FILE:
                long offset = body.getLong();
                long bytes = body.getLong();
                content = Files.readAllBytes(existing(remoteName(body)).toPath());
                return Arrays.copyOfRange(content, (int) offset, bytes == 0 ? content.length : (int) (offset + bytes));
            case ProtoCommon.STORAGE_PROTO_CMD_QUERY_FILE_INFO:
                file = existing(remoteName(body));
                CRC32 crc32 = new CRC32();
                crc32.update(Files.readAllBytes(file.toPath()));
                return ByteBuffer.allocate(3 * Long.BYTES + ProtoCommon.FDFS_IPADDR_SIZE).putLong(file.length())
                        .putLong(file.lastModified() / 1000).putLong(crc32.getValue()).put(field(IP, ProtoCommon.FDFS_IPADDR_SIZE)).array();
            case ProtoCommon.FDFS_PROTO_CMD_ACTIVE_TEST:
                return new byte[0];
            default:
                throw new IOException("command " + cmd + " is not served by the stand-in");
        }
    }

    /**
     * A StructGroupStat record of group1, from the data folder's disk.
     */
    private byte[] groupStat() {
        return ByteBuffer.allocate(StructGroupStat.getFieldsTotalSize()).put(field(GROUP, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN + 1))
                .putLong(dataDir.getTotalSpace() >> 20).putLong(dataDir.getUsableSpace() >> 20).putLong(0)
                .putLong(1).putLong(STORAGE_PORT).putLong(0).putLong(1).putLong(0).putLong(1).putLong(1).putLong(0).array();
    }

    /**
     * A StructStorageStat record of the storage server, as far as its store path count.
     */
    private byte[] storageStat() {
        return ByteBuffer.allocate(StructStorageStat.getFieldsTotalSize()).put(ProtoCommon.FDFS_STORAGE_STATUS_ACTIVE)
                .put(field(IP, ProtoCommon.FDFS_STORAGE_ID_MAX_SIZE)).put(field(IP, ProtoCommon.FDFS_IPADDR_SIZE))
                .put(new byte[ProtoCommon.FDFS_DOMAIN_NAME_MAX_SIZE + ProtoCommon.FDFS_IPADDR_SIZE]).put(field("6.0", ProtoCommon.FDFS_VERSION_SIZE))
                .putLong(startTime).putLong(startTime).putLong(dataDir.getTotalSpace() >> 20)
                .putLong(dataDir.getUsableSpace() >> 20).putLong(0).putLong(1).putLong(1).putLong(0)
                .putLong(STORAGE_PORT).array();
    }

    private File existing(String remoteName) throws MissingFile {
        File file = new File(dataDir, remoteName);
        if (!file.isFile()) {
            throw new MissingFile();
        }
        return file;
    }

    private static String remoteName(ByteBuffer body) {
        // The group name is skipped unchecked, so any group reaches the same files, where a
        // FastDFS storage server checks it against its own.
        body.get(new byte[ProtoCommon.FDFS_GROUP_NAME_MAX_LEN]);
        return text(body, body.remaining());
    }

    private static String text(ByteBuffer body, int length) {
        byte[] bytes = new byte[length];
        body.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private static byte[] field(String value, int length) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), length);
    }
}
