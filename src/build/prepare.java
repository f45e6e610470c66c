// Build step, run by Maven (antrun) with Java's single-file launch: unpacks the AARs that
// target/aars holds, rewrites the two built on the old support library to androidx (jetifier),
// puts their classes in target/classes, makes R.java and the resource apk with Debian's aapt,
// and tells Robolectric where the manifest and the resources are.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

class prepare {
    public static void main(String[] args) throws Exception {
        // args[0] is the project's base folder, and every other path is built from it. Library
        // classes are unpacked straight into target/classes, next to the compiled app.
        Path base = Paths.get(args[0]), target = base.resolve("target"), classes = target.resolve("classes");
        // The command grows as the loop runs: each library with resources adds its own "-S" folder
        // after the app's. -m with -J makes aapt write R.java under generated-sources/r, and -F
        // writes the packaged resources that Robolectric later loads.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base + "/src/main/AndroidManifest.xml", "-S", base + "/src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target + "/generated-sources/r", "-F", target + "/resources.apk"));
        List<String> packages = new ArrayList<>();
        // Built once with jetifier's default mapping config and reused for each AAR that needs
        // rewriting.
        Processor jetifier = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        // If target/aars does not exist, listFiles returns null and the sort throws, which stops
        // the build.
        File[] aars = target.resolve("aars").toFile().listFiles();
        // listFiles gives no fixed order. Sorting by file name keeps the order of the "-S"
        // folders, the package list and the class overwrites the same on every run.
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replace(".aar", "");
            // Only these two prefixes are rewritten. The rewritten copy goes to target/jetified
            // under the same file name and takes the original's place for the rest of the loop.
            if (name.startsWith("picasso-") || name.startsWith("ucrop-")) {
                File rewritten = target.resolve("jetified/" + aar.getName()).toFile();
                jetifier.transform(Set.of(new FileMapping(aar, rewritten)), true);
                aar = rewritten;
            }
            // Each AAR unpacks to its own folder named after the file without ".aar", for example
            // ucrop-x.aar goes to target/aar/ucrop-x.
            Path dir = target.resolve("aar/" + name);
            unzip(aar.toPath(), dir);
            if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes);
            Path rTxt = dir.resolve("R.txt");
            // A library whose R.txt is missing or empty counts as having no resources. Its res
            // folder is not passed to aapt and its package gets no R class.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                if (Files.isDirectory(dir.resolve("res"))) aapt.addAll(List.of("-S", dir.resolve("res").toString()));
                // The package is taken from the first package="..." attribute in the library's
                // manifest. If nothing matches, nothing is added. If the manifest is missing,
                // readString throws.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // aapt writes an R class for each colon-joined library package as well as for the app's
        // own. With no libraries the value is an empty string.
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO puts aapt's output in the build log. Any non-zero exit aborts the step before
        // the config file is written.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Robolectric reads this properties file from the classpath. It points Robolectric at the
        // app's manifest, the apk aapt just built, and the package whose R class holds the
        // resource ids.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base + "/src/main/AndroidManifest.xml\n"
                + "android_resource_apk=" + target + "/resources.apk\n"
                + "android_custom_package=com.ralvato.mvx.downloader4pinterest\n");
    }

    /**
     * Unpacks every entry of the zip under the given folder, keeping the entry's relative path and
     * creating parent folders as needed. Directory entries are skipped because their files'
     * parents are created anyway. META-INF entries are skipped, so jar manifests and signature
     * files never reach target/classes. An existing file at the same path is replaced, so the last
     * zip unpacked wins.
     */
    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
