import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Usage: java AaptLink.java <aapt> <aarRoot> <manifest> <genDir> <apkOut> <framework-res.apk> [appResDir]
 * Runs aapt v1 over all unpacked AARs: every AAR's res/ as -S (overlay), every AAR package with a
 * non-empty R.txt as --extra-packages, so R classes for all libraries land in genDir.
 */
public class AaptLink {
    /** Copy a res dir, rewriting AAPT2-only syntax that aapt v1 rejects. */
    static void stage(Path res, Path to) throws IOException {
        try (var walk = Files.walk(res)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                Path t = to.resolve(res.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
                if (f.toString().endsWith(".xml")) {
                    String x = Files.readString(f);
                    // Debian's framework-res.apk (the -I) predates android:lStar (androidx.core's colour lists)
                    x = x.replaceAll("\\s+android:lStar=\"[^\"]*\"", "").replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
                    x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    x = x.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                    Files.writeString(t, x);
                } else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void main(String[] a) throws Exception {
        Path aarRoot = Paths.get(a[1]);
        List<String> cmd = new ArrayList<>(List.of(a[0], "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-J", a[3], "-M", a[2], "-I", a[5], "-F", a[4]));
        if (a.length > 6 && Files.isDirectory(Paths.get(a[6]))) { cmd.add("-S"); cmd.add(a[6]); }
        Set<String> pkgs = new TreeSet<>();
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarRoot)) { ds.forEach(dirs::add); }
        Collections.sort(dirs);
        Pattern pp = Pattern.compile("package=\"([^\"]+)\"");
        for (Path d : dirs) {
            Path res = d.resolve("res");
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                Path staged = Paths.get(a[4]).getParent().resolve("aapt-res").resolve(d.getFileName());
                stage(res, staged);
                cmd.add("-S"); cmd.add(staged.toString());
            }
            Path rtxt = d.resolve("R.txt"), man = d.resolve("AndroidManifest.xml");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
                Matcher m = pp.matcher(Files.readString(man));
                if (m.find()) pkgs.add(m.group(1));
            }
        }
        cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs));
        Files.createDirectories(Paths.get(a[3]));
        Files.createDirectories(Paths.get(a[4]).getParent());
        System.out.println("AaptLink: " + String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) { System.err.println("AaptLink: aapt failed rc=" + rc); System.exit(rc); }
    }
}
