// Build helper run by the pom (antrun, generate-sources): does what the Android Gradle plugin would.
// 1. puts the classes of every AAR listed in target/aars.txt into target/classes;
// 2. copies each AAR's res/ (and the app's) to target/aar/, rewriting what Debian's aapt 1 cannot read;
// 3. links them with aapt into target/resources.ap_ (assets packed in) and compiles the R classes;
// 4. writes com/android/tools/test_config.properties, which Robolectric reads to find the app.
// Usage: java AndroidPrep.java <project dir> <framework-res.apk> [build dir, default <project dir>/target]

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The three static paths are set at the start of main and read by writeTestConfig, unpackJar and
 * the rest, so none of the helpers can run before main has filled them in.
 */
public class AndroidPrep {
    static Path project, target, classes;

    public static void main(String[] args) throws Exception {
        project = Paths.get(args[0]).toAbsolutePath();
        Path framework = Paths.get(args[1]);
        target = args.length > 2 ? Paths.get(args[2]).toAbsolutePath() : project.resolve("target");
        classes = target.resolve("classes");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path appRes = project.resolve("src/main/res");
        Path appAssets = project.resolve("src/main/assets");
        List<Path> aars = new ArrayList<>();
        // Each line is split on a literal backslash-n, a real newline or a colon, so a
        // classpath-style line "a.aar:b.aar" yields two AARs; blank pieces are dropped and the
        // order of the list is kept.
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            for (String p : line.split("\\\\n|[\\n:]")) if (!p.isBlank()) aars.add(Paths.get(p.trim()));
        }
        // This runs before the up-to-date check, so the properties file is rewritten even when the
        // rest of the work is skipped.
        writeTestConfig(manifest);

        // The stamp hash covers the AAR paths in list order, then the path, size and modification
        // time of every file under the manifest, app res, app assets, framework APK and this
        // script; a file's contents count only through its size.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path a : aars) md.update((a + "\n").getBytes(StandardCharsets.UTF_8));
        for (Path p : List.of(manifest, appRes, appAssets, framework,
                project.resolve("tools/AndroidPrep.java"))) digest(md, p);
        String hash = HexFormat.of().formatHex(md.digest());
        Path stamp = target.resolve("android-prep.stamp");
        // A run is skipped only when the stamp matches and R.class is present, so an emptied
        // classes folder forces a full rebuild even with an unchanged hash.
        if (Files.exists(stamp) && Files.readString(stamp).equals(hash)
                && Files.exists(classes.resolve("com/jalvilin/kissone/R.class"))) {
            System.out.println("android-prep: up to date");
            return;
        }

        Path aarDir = target.resolve("aar");
        // The unpacked tree is wiped on every full run, so res or assets of an AAR dropped from
        // the list cannot stay behind.
        deleteTree(aarDir);
        Files.createDirectories(classes);
        Path assets = aarDir.resolve("_assets");
        Files.createDirectories(assets);
        // App assets are copied first with overwrite; AAR assets are later copied with
        // keepExisting, so on a name clash the app's file wins, and among AARs the first one
        // listed wins.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets, false);
        List<Path> resDirs = new ArrayList<>();
        Path appCopy = aarDir.resolve("_app/res");
        Files.createDirectories(appCopy);
        if (Files.isDirectory(appRes)) copyTree(appRes, appCopy, false);
        // Only the copy is rewritten; the project's res folder is never touched.
        rewriteIds(appCopy);
        // The app's res goes first in the -S list; aapt gives the leftmost matching folder
        // precedence, so the app's values override those of every library.
        resDirs.add(appCopy);
        Set<String> packages = new LinkedHashSet<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarDir.resolve(name);
            unpackAar(aar, out);
            Path res = out.resolve("res");
            // A res folder holding only empty directories is left out of the link.
            if (Files.isDirectory(res) && hasFiles(res)) {
                rewriteLibraryRes(res);
                resDirs.add(res);
            }
            Path rtxt = out.resolve("R.txt");
            // Only AARs with a non-empty R.txt get their package into --extra-packages, which
            // makes aapt write an R class for that package as well.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
                if (pkg != null) packages.add(pkg);
            }
            if (Files.isDirectory(out.resolve("assets"))) copyTree(out.resolve("assets"), assets, true);
        }
        // The app's R already comes from the package in the -M manifest, so that package is
        // removed from the extra list.
        packages.remove("com.jalvilin.kissone");

        Path gen = target.resolve("generated-sources/r");
        // Cleared first so R sources of packages no longer listed are not compiled again.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m writes R.java under package folders in -J, --auto-add-overlay accepts resources that
        // only later -S folders define, -I resolves android: references against the framework APK,
        // and -F and -A give the packed output and its assets.
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "-A", assets.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // Merging stderr into stdout and reading it all before waitFor keeps aapt from stalling on
        // a full pipe; on a nonzero exit the output is printed and the build stops with status 1,
        // leaving the stamp unchanged so the next run retries.
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (proc.waitFor() != 0) {
            System.err.println("aapt failed:\n" + out);
            System.exit(1);
        }

        List<File> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // R classes are compiled in-process with -d classes, so they land next to the unpacked
            // AAR classes.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) { System.err.println("javac of R failed"); System.exit(1); }
        }
        // The stamp is written only after both aapt and javac have succeeded.
        Files.writeString(stamp, hash);
        System.out.println("android-prep: linked " + resDirs.size() + " res folders, " + packages.size() + " R packages");
    }

    static void writeTestConfig(Path manifest) throws IOException {
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The manifest path is the project's own file, and resources.ap_ is the output aapt writes
        // later in main, which the file may name before it exists.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.jalvilin.kissone\n");
    }

    /**
     * A missing path adds nothing; files are sorted so walk order cannot change the hash, and each
     * one adds a line "path:size:millis".
     */
    static void digest(MessageDigest md, Path p) throws IOException {
        if (!Files.exists(p)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(p)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            md.update((f + ":" + Files.size(f) + ":" + Files.getLastModifiedTime(f).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unpackAar(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // A nested jar is first copied to a temporary file because ZipFile reads only
                    // from a file on disk.
                    Path tmp = Files.createTempFile("aar", ".jar");
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING); }
                    unpackJar(tmp);
                    Files.delete(tmp);
                } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    Path dest = out.resolve(n);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
    }

    /**
     * META-INF entries are skipped, and a class present in several jars ends up as the copy from
     * whichever jar is unpacked last.
     */
    static void unpackJar(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory() || n.startsWith("META-INF/")) continue;
                Path dest = classes.resolve(n);
                // the app's own sources win over a library class of the same name
                if (n.endsWith(".class") && Files.exists(project.resolve("src/main/java/" + n.replace(".class", ".java")))) continue;
                Files.createDirectories(dest.getParent());
                try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    /**
     * Returns the first package="..." attribute in the text, or null when the file is missing or
     * has none.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * DOTALL lets a macro body span lines, and the lazy group stops at the first closing tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern HIGH_API = Pattern.compile(".*-v(\\d+).*");

    /** Rewrites the aapt2-only or API-31 constructs of a library's res copy so that aapt 1 links it. */
    static void rewriteLibraryRes(Path res) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            for (Path dir : s.collect(Collectors.toList())) {
                Matcher m = HIGH_API.matcher(dir.getFileName().toString());
                // A folder with -v and a number of 30 or more anywhere in its name is deleted
                // whole: values-v31 goes, while values-v21 and drawable-v24 stay.
                if (m.matches() && Integer.parseInt(m.group(1)) >= 30) deleteTree(dir);
            }
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        // Macros are gathered from all values files first, so a macro used in a file read earlier
        // than its definition is still expanded; for a duplicate name the last one read wins.
        for (Path f : files) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f), orig = text;
            if (f.getParent().getFileName().toString().startsWith("values")) {
                text = MACRO.matcher(text).replaceAll("");
                // An id declaration becomes the equivalent item of type id.
                text = text.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                // For example a dimen with body 50% becomes an item of type dimen with format
                // fraction holding 50%; dimens without a trailing percent sign are left as they
                // are.
                text = text.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // lStar becomes a local float attribute named android_lStar instead of a reference
                // to a framework attribute.
                text = text.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                // Every attr tag naming an android: attribute loses its format; quoteReplacement
                // keeps any dollar sign or backslash in the tag literal.
                Matcher a = Pattern.compile("<attr\\s[^>]*name=\"android:[^\"]+\"[^>]*>").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (a.find()) a.appendReplacement(sb, Matcher.quoteReplacement(a.group().replaceAll("\\sformat=\"[^\"]*\"", "")));
                a.appendTail(sb);
                text = sb.toString();
            } else {
                text = text.replace("\"@id/", "\"@+id/");
            }
            if (!macros.isEmpty() && text.contains("@macro/")) {
                // Up to three passes expand macros whose values name other macros; a reference is
                // replaced only when it is followed by a tag or fills a whole quoted attribute.
                for (int pass = 0; pass < 3 && text.contains("@macro/"); pass++) {
                    for (Map.Entry<String, String> e : macros.entrySet()) text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                            .replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
                }
            }
            // Files are rewritten only when something changed.
            if (!text.equals(orig)) Files.writeString(f, text);
        }
    }

    /** aapt 1 wants "@+id/" where a layout refers forward to an id; applied to the app's res copy. */
    static void rewriteIds(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            // Only layout-type files are changed; values folders are skipped.
            if (f.getParent().getFileName().toString().startsWith("values")) continue;
            String text = Files.readString(f);
            if (text.contains("\"@id/")) Files.writeString(f, text.replace("\"@id/", "\"@+id/"));
        }
    }

    /**
     * With keepExisting an existing destination file is left alone; otherwise each file
     * overwrites.
     */
    static void copyTree(Path from, Path to, boolean keepExisting) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else if (!(keepExisting && Files.exists(dest))) Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
