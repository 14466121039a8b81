// Runs at generate-sources: puts each AAR's classes on the class path and makes R with aapt.
// Maven neither unpacks AARs nor adds them to a class path, and no Android build tool is served here.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def unpacked = new File(target, 'aars')
def rDir = new File(project.properties['r.dir'])
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

// aapt 1 rejects a few library resources as shipped; these rewrites keep their meaning.
def fixResources = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')
                .replaceAll(/(<attr)\s+format="[^"]*"(\s+name="android:[^"]+")/, '$1$2')
        if (f.parentFile.name.startsWith('layout')) fixed = fixed.replace('"@id/', '"@+id/')
        if (fixed != text) f.setText(fixed, 'UTF-8')
    }
}

def resDirs = []
def packages = []
def extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(unpacked, "${a.groupId}-${a.artifactId}-${a.version}")
    def aarFile = a.file.name.endsWith('.aar') ? a.file : new File(dir, 'source.aar')
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(aarFile, dir)
        if (new File(dir, 'res').exists()) fixResources(new File(dir, 'res'))
    }
    def classes = new File(dir, 'classes.jar')
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.eachWithIndex { jar, i ->
        def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-lib${i}", a.version, a.scope, 'jar', null, jarHandler)
        lib.file = jar
        extra << lib
    }
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) resDirs << res
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (!packages.contains(pkg)) packages << pkg
}
def all = new LinkedHashSet(project.artifacts)
all.addAll(extra)
project.artifacts = all

rDir.mkdirs()
def base = project.basedir
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-J', rDir.path,
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (new File(base, 'src/main/assets').exists()) cmd += ['-A', new File(base, 'src/main/assets').path]
cmd += ['--extra-packages', packages.join(':'),
        '-I', project.properties['framework.res'],
        '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    throw new IllegalStateException("aapt failed:\n${out}\n${err}")
}
log.info("aapt made R for ${packages.size() + 1} packages from ${resDirs.size() + 1} resource folders")
