// Build step run by Maven in generate-sources: puts the classes of the Android libraries (AARs) on
// the class path, makes R for the app and each library with one aapt call, and writes the file
// Robolectric reads to find the manifest and the resource package.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path libRes = target.resolve("aar-res");
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        try (DirectoryStream<Path> scopes = Files.newDirectoryStream(target.resolve("aar"))) {
            for (Path scope : scopes) {
                // The project directory comes first and the framework resource package second.
                // Every AAR is unpacked before aapt runs, because aapt needs every library's res
                // directory and package.
                Path classes = target.resolve(scope.getFileName().toString().equals("test") ? "test-classes" : "classes");
                try (DirectoryStream<Path> aars = Files.newDirectoryStream(scope, "*.aar")) {
                    for (Path aar : aars) {
                        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                        String pkg = unpack(aar, classes, libRes.resolve(name));
                        Path res = libRes.resolve(name).resolve("res");
                        // A library adds a resource directory only if its manifest gave a package,
                        // it has res files, and its package is new. For a repeated package, the
                        // first AAR listed wins. Its classes are still unpacked.
                        if (pkg != null && Files.isDirectory(res) && !packages.contains(pkg)) {
                            packages.add(pkg);
                            resDirs.add(res.toString());
                        }
                    }
                }
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m writes R.java into the -J directory. The app's res comes before the library dirs, and
        // aapt gives earlier -S directories precedence. --auto-add-overlay lets library dirs add
        // resources the app lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        cmd.addAll(Arrays.asList("-A", base.resolve("src/main/assets").toString(), "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit stops the build before the Robolectric config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Both paths are absolute because base was made absolute.
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=com.drariren.iranhdm"));
    }

    /** Unzips classes.jar and libs/*.jar into classes, res/ into resOut, and returns the manifest's package. */
    static String unpack(Path aar, Path classes, Path resOut) throws IOException {
        String pkg = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The nested jar is the current entry, read fully into memory and walked as
                    // its own zip. Classes from later jars overwrite same-named ones.
                    unjar(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), classes);
                } else if (n.startsWith("res/")) {
                    Path out = resOut.resolve(n);
                    Files.createDirectories(out.getParent());
                    Files.write(out, zip.readAllBytes());
                } else if (n.equals("AndroidManifest.xml")) {
                    // The manifest is searched as plain text. If no package attribute is found,
                    // pkg stays null and this AAR's resources are skipped.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), "UTF-8"));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        return pkg;
    }

    static void unjar(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // META-INF entries are left out, so the jars' manifests and signature files don't land
            // in the class output.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, jar.readAllBytes());
        }
    }
}
