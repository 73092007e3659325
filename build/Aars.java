/*
 * Builds the inputs a local Android build needs from the AARs in target/aars. main lists those
 * AARs in name order and reads each one's entries. The class jars are unpacked into target/classes
 * through unjar. The manifest's package name goes into a set. Every res/ file is copied under
 * target/aar-res, with XML passed through rewrite and, for values folders, styleable. All this
 * time main builds one aapt argument list: the app's manifest and res come first, then one -S per
 * AAR that had resources, then assets, output paths and the collected packages. The process is run
 * last, and any nonzero exit fails the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: puts the classes of every AAR in target/aars on the class path (target/classes) and
 * links the app's resources with those of the AARs through Debian's aapt, writing R classes for
 * the app and for each library package, and target/resources.ap_ for Robolectric.
 * Usage: java build/Aars.java <basedir> <frameworkRes> <appPackage>
 */
public class Aars {
    /**
     * Finds the first package attribute in the manifest, read as plain text.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * (?s) lets the lazy .*? span lines and stop at the first closing tag, so each match is
     * exactly one declare-styleable block.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
    /**
     * Group 1 is the android: name, which must sit inside the same tag; the match runs to "/>" or
     * through the first "</attr>". For example, <attr name="android:textColor" format="color"/>
     * gives group 1 "android:textColor".
     */
    static final Pattern ATTR = Pattern.compile("<attr\\b[^>]*?name=\"(android:[^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path resRoot = target.resolve("aar-res");
        Files.createDirectories(classes);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new LinkedHashSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting makes both the -S order and the order in which AAR classes overwrite each
            // other in target/classes the same on every run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For example, "core-1.0.aar" becomes "core-1.0", so its resources land in
            // target/aar-res/core-1.0/res, apart from every other AAR's.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                    String n = e.getName();
                    // classes.jar and every jar under libs/ all unpack into the one shared classes
                    // directory.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, classes);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Only the first package attribute counts, and a manifest without one adds
                        // nothing; the LinkedHashSet drops repeats and keeps first-seen order.
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) {
                            packages.add(m.group(1));
                        }
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        // Drops the four-character "res/" prefix: "res/values/values.xml" goes to
                        // <name>/res/values/values.xml.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) {
                            // The folder name, such as "values-v21" or "layout", picks the
                            // rewrite; non-XML resources such as images are copied byte for byte.
                            bytes = rewrite(out.getParent().getFileName().toString(), new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, bytes);
                    }
                }
            }
            // Only AARs that held at least one resource file get an -S entry.
            if (Files.isDirectory(res)) {
                command.add("-S");
                command.add(res.toString());
            }
        }
        // Removing the app's own package leaves --extra-packages naming only the library packages.
        packages.remove(args[2]);
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        // args[1] is the framework resource package given to -I. -J receives the R sources. -F
        // receives the packaged resources. The packages are joined with ':'.
        command.addAll(List.of("-I", args[1], "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to this process's console; waitFor blocks until aapt ends.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /** Rewrites AAR resource syntax that aapt 10 rejects. */
    static String rewrite(String folder, String xml) {
        // startsWith covers qualified folders such as "values-v21" too.
        if (folder.startsWith("values")) {
            // For example, <id name="foo"/> becomes <item type="id" name="foo"/>.
            xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
            Matcher m = STYLEABLE.matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // quoteReplacement stops '$' and '\' in the block from being read as group
                // references by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(styleable(m.group())));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        // Outside values folders, an attribute value "@id/foo" becomes "@+id/foo", so the id is
        // declared where it is used.
        return xml.replace("\"@id/", "\"@+id/");
    }

    /** Drops format= from android: attributes and their duplicates inside one declare-styleable. */
    static String styleable(String block) {
        // seen is new for each block, so the same attribute in two different styleables survives
        // in both.
        Set<String> seen = new LinkedHashSet<>();
        Matcher m = ATTR.matcher(block);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The first occurrence becomes a bare <attr name="android:x"/> without format or body,
            // and later ones become empty. For example, two android:text entries leave one <attr
            // name="android:text"/>. Attributes without the android: prefix never match and stay
            // as written.
            String attr = seen.add(m.group(1)) ? "<attr name=\"" + m.group(1) + "\"/>" : "";
            m.appendReplacement(sb, Matcher.quoteReplacement(attr));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Writes each jar entry under dir by its path; an entry whose path already exists replaces the
     * file. The caller opens and closes in.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Every jar carries a manifest at the same path; skipping it keeps them all out of
            // target/classes.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads zin only to the end of the current entry, so the loop can go on to
            // the next one.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
