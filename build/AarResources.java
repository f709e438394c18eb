/*
 * Prepares Android resources and R classes so the app can be compiled and run under Robolectric
 * with plain JDK tools. main clears old output, copies each AAR's classes into the class folders,
 * extracts and rewrites each AAR's res, then runs aapt once over the app's res plus every
 * extracted library res folder. The app's R.txt from that link supplies the numeric values for
 * each library's own R class, written by writeR, so library code and the linked resource package
 * agree on ids. Last, it writes the properties file that Robolectric reads to find the manifest,
 * assets and resource package.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin at generate-sources (JDK only): unpacks the AARs that
 * maven-dependency-plugin copied to target/aar, links the app's and the libraries' res with
 * Debian's aapt, writes each library's R class and Robolectric's test_config.properties.
 */
public class AarResources {
    /**
     * Set once in main from the first argument, the project folder; every path below is derived
     * from them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path resRoot = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        // Both trees are removed first so resources or R classes from an earlier run cannot leak
        // into this link.
        deleteTree(resRoot);
        deleteTree(gen);
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<Path> aars = new ArrayList<>();
        // Only AARs present in aar/test are handled. A name also found in aar/main is read from
        // there and its classes go to classes; any other goes to test-classes. names returns a
        // sorted set, so AARs are unpacked and later linked in name order.
        for (String n : names(target.resolve("aar/test"))) {
            boolean main = mainAars.contains(n);
            Path aar = target.resolve(main ? "aar/main" : "aar/test").resolve(n);
            aars.add(aar);
            unpackClasses(aar, target.resolve(main ? "classes" : "test-classes"));
        }
        // -m makes aapt place R.java in package folders under -J. --auto-add-overlay lets the
        // library res folders appended below add resources the app doesn't define, instead of
        // failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-S", base.resolve("src/main/res").toString()));
        Map<String, Set<String>> libs = new TreeMap<>();   // package -> its R.txt lines
        for (Path aar : aars) {
            Path res = resRoot.resolve(aar.getFileName().toString().replace(".aar", ""));
            String[] lib = extractRes(aar, res);
            // Several AARs with the same package merge their R.txt lines into one set, which drops
            // duplicate lines and sorts them.
            if (lib != null) libs.computeIfAbsent(lib[0], k -> new TreeSet<>()).addAll(List.of(lib[1].split("\n")));
            // A library's res joins the link even when it had no manifest package or R.txt and so
            // gets no R class.
            if (Files.isDirectory(res.resolve("res"))) cmd.addAll(List.of("-S", res.resolve("res").toString()));
        }
        Files.createDirectories(gen);
        Path symbols = Files.createDirectories(target.resolve("r-txt"));
        Path apk = target.resolve("resources.ap_");
        // aapt writes the app's R.java under gen, the linked resources to resources.ap_, and the
        // symbol table R.txt into r-txt, which is read right after.
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", symbols.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit aborts the build before any library R class is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String[]> app = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            // R.txt lines have the form "type kind name value", e.g. "int string title <id>". The
            // key "kind name" ("string title") maps to all four fields. The limit of 4 keeps an
            // array value with spaces in one field.
            if (f.length == 4) app.put(f[1] + " " + f[2], f);
        }
        for (Map.Entry<String, Set<String>> lib : libs.entrySet()) writeR(lib.getKey(), lib.getValue(), app, gen);

        Path assets = Files.createDirectories(target.resolve("assets"));
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"));
        // The file goes under com/android/tools in test-classes, which puts it on the test
        // classpath where Robolectric looks it up.
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        props.setProperty("android_merged_assets", assets.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", "uz.ziyogo.driver");
        try (OutputStream out = Files.newOutputStream(config.resolve("test_config.properties"))) {
            props.store(out, null);
        }
    }

    static Set<String> names(Path dir) throws IOException {
        // A missing folder counts as no AARs rather than an error.
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(x -> x.getFileName().toString()).filter(n -> n.endsWith(".aar"))
                .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // A child path sorts after its parent, so reverse order deletes a folder's contents
            // before the folder itself, and each folder is empty when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    /** classes.jar and libs/*.jar of an AAR go into the class output folder. */
    static void unpackClasses(Path aar, Path out) throws IOException {
        // Each AAR is a zip. The jar entries inside it are read as nested zip streams, without
        // writing the jars to disk.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        // Only class files are copied; other files inside the jars are left out.
                        if (c.isDirectory() || !c.getName().endsWith(".class")) continue;
                        Path dest = out.resolve(c.getName());
                        Files.createDirectories(dest.getParent());
                        // Copying from the ZipInputStream reads just the current entry.
                        // REPLACE_EXISTING lets a class from a later AAR, in name order, overwrite
                        // the same class from an earlier AAR or an earlier build.
                        Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Matches an API qualifier in a resource folder name: "-v" and digits at the end or before
     * another qualifier. "values-v31" and "values-night-v30" match; "values-vi" does not.
     */
    static final Pattern HIGH_API = Pattern.compile("-v(\\d+)(-|$)");

    /** Extracts res (without -v30 and higher) rewritten for aapt 10; returns {package, R.txt}. */
    static String[] extractRes(Path aar, Path dir) throws IOException {
        String pkg = null, rtxt = null;
        Map<String, String> files = new TreeMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    // The package is the first package attribute found by regex in the manifest
                    // text.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    rtxt = read(zip, e);
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    Matcher v = HIGH_API.matcher(n.split("/")[1]);
                    // Folders qualified with API 30 or higher are skipped, e.g.
                    // res/values-v31/values.xml; res/drawable-v21 is kept.
                    if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                    Path dest = dir.resolve(n);
                    Files.createDirectories(dest.getParent());
                    // XML files are held in memory for the macro and syntax passes below and
                    // written at the end; other files are copied unchanged right away.
                    if (n.endsWith(".xml")) files.put(n, read(zip, e));
                    else try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest); }
                }
            }
        }
        // Macros are collected from every XML file before any file is rewritten, so a macro
        // defined in one file can be used in another. The definitions themselves are removed from
        // the text.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Map.Entry<String, String> f : files.entrySet()) {
            Matcher m = macro.matcher(f.getValue());
            while (m.find()) macros.put(m.group(1), m.group(2));
            f.setValue(m.replaceAll(""));
        }
        for (Map.Entry<String, String> f : files.entrySet()) {
            String x = f.getValue();
            // Each "@macro/name" reference becomes the macro's literal text.
            for (Map.Entry<String, String> m : macros.entrySet()) x = x.replace("@macro/" + m.getKey(), m.getValue());
            // These rewrites turn id tags into item tags and drop the format from redeclared
            // android: attributes, in either attribute order. They also turn dimens ending in %
            // into fraction items and declare lStar under a non-android name as a float attribute.
            x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            // In layouts, a plain @id/ reference becomes @+id/, so aapt creates the id even if no
            // values file declares it.
            if (f.getKey().startsWith("res/layout")) x = x.replace("\"@id/", "\"@+id/");
            Files.writeString(dir.resolve(f.getKey()), x);
        }
        // Without both a manifest package and R.txt the library gets no R class, though its res is
        // still extracted.
        return pkg == null || rtxt == null ? null : new String[]{pkg, rtxt};
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A library's R class: its own R.txt's symbols, with the values that aapt gave the app. */
    static void writeR(String pkg, Set<String> rtxt, Map<String, String[]> app, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rtxt) {
            // trim removes a carriage return left by the split on "\n"; blank or short lines are
            // skipped.
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            // The lookup uses only kind and name; type and value come from the app's R.txt, so
            // each library field carries the id aapt gave in the combined link.
            String[] v = app.get(f[1] + " " + f[2]);
            if (v == null) continue;   // defined only in a skipped -v30+ folder
            // Array values are re-wrapped: the braces are stripped, the rest is trimmed, and new
            // braces are added, so "{a,b}" becomes "{ a,b }".
            String value = v[0].equals("int[]") ? "{ " + v[3].replaceAll("[{}]", "").trim() + " }" : v[3];
            // Fields are grouped by kind, one builder each. The TreeMap orders the nested classes
            // by kind name, and the sorted input orders the fields within them.
            types.computeIfAbsent(f[1], t -> new StringBuilder())
                .append("    public static ").append(v[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        // The file goes under gen in the package's folder, the same root aapt used for the app's
        // R.java.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }
}
