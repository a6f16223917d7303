// Runs in `generate-sources`. The compile source roots are src/main/java less the files named in
// build-tools/excluded-sources.txt (files that don't compile yet; the README says why), and stubs/.
// The kept files are linked into target/included-sources, which replaces src/main/java as a root.
import java.nio.file.Files

File base = project.basedir
File src = new File(base, 'src/main/java')
File out = new File(project.build.directory, 'included-sources')
Set<String> excluded = new HashSet<>()
new File(base, 'build-tools/excluded-sources.txt').eachLine('UTF-8') { l ->
    String t = l.replaceAll(/#.*/, '').trim()
    if (t) excluded << t
}
out.deleteDir()
int kept = 0
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = src.toPath().relativize(f.toPath()).toString()
    if (excluded.contains(rel)) return
    File link = new File(out, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath())
    kept++
}
project.compileSourceRoots.remove(src.path)
project.addCompileSourceRoot(out.path)
if (new File(base, 'stubs').isDirectory()) project.addCompileSourceRoot(new File(base, 'stubs').path)
log.info("sources.groovy: ${kept} files of src/main/java in the build, ${excluded.size()} excluded")
