/*
 * Shared test setup. stub starts the local stamping service process once per JVM. settings and
 * load build a private working folder with rewritten copies of the shipped configuration and load
 * it into TordaRel's static fields, and drop and created feed files to Listener the way the folder
 * watcher would. start runs the real program as a separate process, and the /proc helpers,
 * waitFor, files, read and write let tests observe its effects. load must run before drop, created
 * or dayLog, which read TordaRel's folders.
 */
package tordarel;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test helpers: the stamping stand-in started the README's way, a working folder with its own
 * copy of the shipped settings, and files handed to Listener as JNotify does.
 */
class Fixture {

    /**
     * Zero means not started yet; stub sets it only after the port accepts connections.
     */
    private static int stubPort;

    /** Starts stubs/StampService.java once for the test run and returns its port. */
    static synchronized int stub() throws Exception {
        if (stubPort == 0) {
            int port = freePort();
            // Runs the stub's single source file directly through the java launcher, passing the
            // port and the credentials it accepts.
            Process stub = new ProcessBuilder(java(), "stubs/StampService.java", String.valueOf(port), "UsuarioDemo", "PassDemo")
                    .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Polls by opening a socket for up to 60 seconds; a refused connection throws and
            // counts as not ready.
            if (!waitFor(() -> {
                try (Socket s = new Socket("localhost", port)) {
                    return true;
                }
            }, 60)) {
                throw new IllegalStateException("the stand-in service did not start");
            }
            stubPort = port;
        }
        return stubPort;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port. The port is released again when the socket
        // closes, and nothing listens there until a caller binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Copies the shipped settings into dir/configuracion with every folder under dir, the stand-in's
     * port, no delay, printing and mail off; then each pair of changes: a node and its text, or a
     * literal text and its replacement.
     */
    static File settings(File dir, String... changes) throws Exception {
        File conf = new File(dir, "configuracion");
        conf.mkdirs();
        Files.copy(new File("configuracion/emailConfiguration.xml").toPath(), new File(conf, "emailConfiguration.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("configuracion/printTest.pdf").toPath(), new File(conf, "printTest.pdf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        String xml = read(new File("configuracion/init_java_layout.xml"));
        for (String folder : new String[] { "folderIn", "folderOut", "folderLogs", "folderErrors", "folderProcessed",
                "folderErrorProcessed" }) {
            // Takes each folder's current text and reroots it under dir, so a folder value entrada
            // becomes dir/entrada and no test writes into the shared folders.
            xml = set(xml, folder, new File(dir, xml.replaceFirst("(?s).*<" + folder + ">([^<]*)<.*", "$1")).getPath());
        }
        xml = set(xml, "urlService", "http://localhost:" + stub() + "/stamp");
        xml = set(xml, "delay", "0");
        xml = set(xml, "sendMailAutomatic", "false");
        xml = xml.replace("<automaticPrinting value=\"1\"/>", "<automaticPrinting value=\"0\"/>");
        for (int i = 0; i < changes.length; i += 2) {
            // A change whose first item starts with < is a literal text swap, which can reach
            // attributes that set cannot. Otherwise the first item names a node whose text is
            // replaced.
            xml = changes[i].startsWith("<") ? xml.replace(changes[i], changes[i + 1]) : set(xml, changes[i], changes[i + 1]);
        }
        File file = new File(conf, "init_java_layout.xml");
        write(file, xml);
        return file;
    }

    static String set(String xml, String node, String text) {
        // Replaces only the first node of that name and keeps its attributes through group 1,
        // which is empty when there are none. quoteReplacement keeps $ and backslashes in the text
        // literal, and a missing node leaves the XML unchanged.
        return xml.replaceFirst("<" + node + "(\\s[^>]*)?>[^<]*</" + node + ">",
                "<" + node + "$1>" + Matcher.quoteReplacement(text) + "</" + node + ">");
    }

    /** Loads the settings into the program as TordaRel.main does, with dir as the working folder. */
    static void load(File dir, String... changes) throws Exception {
        TordaRel.fileseparator = File.separator;
        TordaRel.pathdir = dir.getPath();
        TordaRel.getParameters(settings(dir, changes).getPath());
        // The SQLite connection is opened once and kept across later loads in the same JVM.
        if (TordaRel.storedDB == 1 && TordaRel.conexion == null) {
            TordaRel.conexion = new ConexionSqlite();
        }
    }

    /** Writes a file under folderIn and hands it to Listener. */
    static void drop(String name, String content) throws IOException {
        write(new File(TordaRel.folderIn, name), content);
        created(name);
    }

    static void created(String name) {
        // Hands the event over as the watcher would, with watch descriptor 1 and the name relative
        // to folderIn.
        new Listener().fileCreated(1, TordaRel.folderIn, name);
    }

    /**
     * Starts the program as its own process in dir, as the README does, with the given arguments;
     * output goes to dir/out.log.
     */
    static Process start(File dir, String... args) throws IOException {
        // Class path entries are made absolute because the child runs with dir as its working
        // folder, where relative ones would not resolve.
        String classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(e -> new File(e).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(java(), "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
                "-cp", classPath, "tordarel.TordaRel"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
    }

    /** True once the process holds an inotify watch, that is once JNotify watches folderIn. */
    static boolean watching(Process process) throws IOException {
        // Linux only: the fdinfo entry of an inotify descriptor lists its watches as inotify wd:
        // lines.
        try (Stream<java.nio.file.Path> fds = Files.list(new File("/proc/" + process.pid() + "/fdinfo").toPath())) {
            return fds.anyMatch(fd -> {
                try {
                    return read(fd.toFile()).contains("inotify wd:");
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    /** True while this process holds the file open. */
    static boolean open(File file) throws IOException {
        try (Stream<java.nio.file.Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
            return fds.anyMatch(fd -> {
                try {
                    // Each /proc/self/fd entry is a symbolic link to an open file and is compared
                    // with the absolute path. Descriptors that vanish during the listing throw and
                    // are skipped.
                    return Files.readSymbolicLink(fd).equals(file.toPath().toAbsolutePath());
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** Files under the folder whose names end with the suffix. */
    static List<File> files(String folder, String suffix) throws IOException {
        List<File> found = new ArrayList<>();
        // Walks subfolders too; a missing folder gives an empty list instead of an exception.
        if (new File(folder).exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(new File(folder).toPath())) {
                paths.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && f.getName().endsWith(suffix)).forEach(found::add);
            }
        }
        return found;
    }

    static File dayLog() {
        return new File(TordaRel.folderLogs, TordaRel.getDate() + ".txt");
    }

    static boolean waitFor(Callable<Boolean> condition, int seconds) throws InterruptedException {
        // Checks every 200 ms until the deadline, so 60 seconds allows about 300 checks; an
        // exception from the condition counts as not yet.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
        }
        return false;
    }

    static String read(File file) throws IOException {
        // A missing file reads as an empty string, so tests can search its text without checking
        // for it first.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }
}
