// Runs in `initialize` (gmavenplus-plugin:execute). Maven resolves <type>aar</type> dependencies
// (direct and transitive) but puts none on a class path. For every resolved AAR this script
//  1. unpacks it to target/aars/<groupId>.<artifactId>-<version>/,
//  2. points the resolved artifact at its classes.jar and gives it the "jar" handler, so the
//     kotlin, compiler, surefire and exec plugins put it on their class paths (same scope as the AAR),
//     and adds each libs/*.jar inside the AAR as an extra artifact of that scope,
//  3. rewrites the few resource constructs that Debian's aapt (v1, Android 10) cannot read,
//  4. publishes the aapt arguments (-S dirs) and the library R.txt list as project properties.
import groovy.io.FileType
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

if (project.artifacts.isEmpty()) throw new IllegalStateException('aars.groovy: dependencies are not resolved')
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aars')

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

def aars = project.artifacts.findAll { it.type == 'aar' && it.file?.name?.endsWith('.aar') }
def dirOf = { a -> new File(aarRoot, "${a.groupId}.${a.artifactId}-${a.version}") }
// aapt links against Debian's framework-res.apk (API 29): the AARs' API 31+ resources go
boolean api29 = true
String stampText = aars.collect { "${it.file}:${it.file.length()}" }.join('\n') + "\nsanitizer-v1 api29=${api29}"
File stamp = new File(aarRoot, '.stamp')
if (!stamp.isFile() || stamp.getText('UTF-8') != stampText) {
    aarRoot.deleteDir()
    aars.each { a ->
        File dir = dirOf(a)
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                File out = new File(dir, e.name)
                if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) throw new IllegalStateException("bad entry ${e.name}")
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
    }
    def resDirs = aars.collect { new File(dirOf(it), 'res') }.findAll { it.isDirectory() }
    if (api29) stripApi31(resDirs)
    sanitize(resDirs)
    stamp.setText(stampText, 'UTF-8')
}

def extra = []
def resArgs = []
def libs = []
aars.each { a ->
    File dir = dirOf(a)
    File classes = new File(dir, 'classes.jar')
    a.file = classes.isFile() ? classes : null
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + '-libs-' + (j.name - '.jar'), a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        extra << x
    }
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resArgs << '-S' << res.path
    File rtxt = new File(dir, 'R.txt')
    if (rtxt.isFile() && rtxt.length() > 0) {
        def m = new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/
        libs << (m[0][1] + '=' + rtxt.path)
    }
}
if (extra) project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + extra))

new File(target, 'generated-sources/aapt').mkdirs()
new File(target, 'aapt').mkdirs()
project.addCompileSourceRoot(new File(target, 'generated-sources/aapt').path)
project.properties['aapt.libraryResources'] = resArgs.join(' ')
project.properties['aapt.libraryRTxt'] = libs.join(File.pathSeparator)
log.info("aars.groovy: ${aars.size()} AARs on the class path, ${resArgs.size() / 2} resource folders, ${extra.size()} libs/ jars")

// Debian's aapt is v1 (Android 10); AARs are built by aapt2 and may use newer syntax.
void sanitize(List<File> resDirs) {
    def xmls = []
    resDirs.each { r -> r.eachFileRecurse(FileType.FILES) { if (it.name.endsWith('.xml')) xmls << it } }
    // <macro> (aapt2, Android 12+): inline every @macro/name reference, drop the definitions
    Map<String, String> macros = [:]
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        (f.getText('UTF-8') =~ /(?s)<macro name="([^"]+)"\s*>(.*?)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
    }
    5.times { macros.keySet().each { k -> macros[k] = macros[k].replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] } } }
    xmls.each { f ->
        String t = f.getText('UTF-8')
        String o = t
        if (f.parentFile.name.startsWith('values')) {
            // <id name="x"/> is aapt2 syntax; aapt v1 wants <item type="id" name="x"/>
            t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id name="([^"]+)"\s*>[^<]*<\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/(?s)[ \t]*<macro name="[^"]+"\s*>.*?<\/macro>\s*?\n?/, '')
            // a format on a reference to a framework attr is a redefinition for aapt v1
            t = t.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/, '<attr name="$1"/>')
            t = t.replaceAll(/<attr name="(android:[^"]+)" format="[^"]*"\s*\/>/, '<attr name="$1"/>')
            // aapt v1 rejects fractions in <dimen>
            t = t.replaceAll(/<dimen name="([^"]+)">(-?[0-9.]+%p?)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
        } else {
            // aapt v1 cannot forward-reference an id that only a later file or element creates
            t = t.replace('="@id/', '="@+id/')
        }
        if (macros) t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] }
        if (t != o) f.setText(t, 'UTF-8')
    }
}

// Debian's framework-res.apk is API 29: drop resource folders for API 31+ (their @android: references
// cannot resolve) and turn references to API 31+ framework attrs in <declare-styleable> into app attrs
// named android_<attr>, which keeps the R.styleable.<Styleable>_android_<attr> fields library code reads.
void stripApi31(List<File> resDirs) {
    resDirs.each { r ->
        r.listFiles().findAll { it.isDirectory() && it.name =~ /-v(3[1-9]|[4-9][0-9])(-|$)/ }.each { it.deleteDir() }
    }
    resDirs.each { r ->
        r.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            if (!f.parentFile.name.startsWith('values') || !f.name.endsWith('.xml')) return
            String t = f.getText('UTF-8')
            String n = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if (n != t) f.setText(n, 'UTF-8')
        }
    }
}
