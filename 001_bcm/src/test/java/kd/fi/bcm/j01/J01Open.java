package kd.fi.bcm.j01;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.launcher.Launcher;

public class J01Open {
    public static void main(String[] a) throws Exception {
        int tail = Integer.parseInt(a[1]);
        for (String line : Files.readAllLines(Paths.get(a[0]))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            Files.copy(Paths.get("/work/wt/j01/001_bcm/src/test/resources/j01/model.json"), Paths.get("/tmp/j01/run.json"), StandardCopyOption.REPLACE_EXISTING);
            String[] args = ("data:/tmp/j01/run.json " + line.trim()).split(" +");
            String out = Launcher.run(args);
            String[] lines = out.split("\n");
            System.out.println("== " + line + " (" + lines.length + " lines)");
            for (int i = Math.max(0, lines.length - tail); i < lines.length; i++) {
                System.out.println("   " + (lines[i].length() > 400 ? lines[i].substring(0, 400) : lines[i]));
            }
        }
    }
}
