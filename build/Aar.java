/*
 * Unpacks Maven-copied AARs and builds one aapt command. The test AARs are walked first and only
 * their classes are unpacked. The main AARs then add each res/ folder to the same aapt list as
 * another -S, and collect the manifest package of every AAR whose R.txt is non-empty. aapt gets
 * those packages as one colon-joined --extra-packages value, so it writes their R classes under
 * generated-sources/r. Since unpack appends to the command list, aapt runs only after both unpack
 * calls, and a nonzero exit stops the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, as Android's build does it: unpacks the classes of each AAR that Maven copied to
 * target/aar (main into target/classes, test into target/test-classes), then packages the app's
 * resources with aapt, each AAR's res/ merged in, and writes the R classes of the libraries.
 * The app's own R.java is committed, so the one aapt writes is dropped.
 * Arguments: target folder, framework-res.apk, then AAR names whose res/ aapt 1 can't compile.
 */
public class Aar {
    /**
     * Captures the first quoted value after package=, the manifest's package attribute.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        // AAR names from the third argument on; with only two arguments this is empty and every
        // res/ folder is used.
        List<String> skipRes = List.of(args).subList(2, args.length);
        Path rDir = target.resolve("generated-sources/r");
        // -m writes R.java into package folders under the -J folder, and --auto-add-overlay lets
        // the AAR -S folders added later bring resources the app's own res lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
                "-I", args[1], "-F", target.resolve("playtogether.ap_").toString(),
                "-J", rDir.toString()));
        List<String> packages = new ArrayList<>();

        // A null aapt list makes unpack stop after the classes, so test AARs add no resources or
        // packages.
        unpack(target.resolve("aar/test"), target.resolve("test-classes"), null, null, null);
        unpack(target.resolve("aar/main"), target.resolve("classes"), skipRes, aapt, packages);

        // With no AAR packages the flag is left out rather than given an empty value.
        if (!packages.isEmpty()) {
            aapt.add("--extra-packages");
            aapt.add(String.join(":", packages));
        }
        Files.createDirectories(rDir);
        // inheritIO sends aapt's output and errors to this build's console.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + aapt);
        }
        Files.deleteIfExists(rDir.resolve("com/torsarix/playtogether/R.java"));
    }

    private static void unpack(Path aars, Path classes, List<String> skipRes, List<String> aapt,
            List<String> packages) throws IOException {
        // No folder means no AARs of that kind were copied, and nothing is added.
        if (!Files.isDirectory(aars)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) {
            // Sorting fixes the order of the -S folders and the packages, whatever order the
            // directory listing gives.
            files = s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : files) {
            // Every ".aar" in the name is removed, so "lib-1.0.aar" gives "lib-1.0". This name is
            // also what skipRes is matched against.
            String name = aar.getFileName().toString().replace(".aar", "");
            Path out = aars.resolve(name);
            // Closing the ZipInputStream in extract also closes this file stream.
            extract(Files.newInputStream(aar), out, true);
            for (String jar : jars(out)) {
                // Nested jars give only their class files, all into one classes folder; a class
                // already there from an earlier jar is replaced.
                extract(Files.newInputStream(out.resolve(jar)), classes, false);
            }
            if (aapt == null) {
                continue;
            }
            Path res = out.resolve("res");
            if (Files.isDirectory(res) && !skipRes.contains(name)) {
                aapt.add("-S");
                aapt.add(res.toString());
            }
            Path rTxt = out.resolve("R.txt");
            // An AAR with no R.txt, or an empty one, has no R class to generate, so its package is
            // not passed.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                // A manifest with no package match adds nothing, and a package already listed is
                // not added twice.
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
    }

    private static List<String> jars(Path out) throws IOException {
        List<String> jars = new ArrayList<>();
        // classes.jar comes first, then the libs jars in directory-listing order, which is not
        // sorted.
        if (Files.exists(out.resolve("classes.jar"))) {
            jars.add("classes.jar");
        }
        Path libs = out.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(f -> jars.add("libs/" + f.getFileName()));
            }
        }
        return jars;
    }

    /** Unzips every entry, or only the class files when all is false. */
    private static void extract(InputStream in, Path dir, boolean all) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories makes each file's
                // parents anyway.
                if (e.isDirectory() || !(all || e.getName().endsWith(".class"))) {
                    continue;
                }
                Path f = dir.resolve(e.getName());
                Files.createDirectories(f.getParent());
                // Files.copy reads the zip stream only to the end of the current entry, so the
                // loop can go on to the next one.
                Files.copy(zip, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
