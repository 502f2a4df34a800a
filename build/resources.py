# Unpacks the AARs that Maven copied to target/aars: their classes go to target/aar-classes, and
# their res, changed where aapt v1 cannot read what was written for aapt2, is packaged with the
# app's res by Debian's aapt into target/app.apk, with an R class for each library package.
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
CLASSES, RES, GEN = T + '/aar-classes', T + '/aar-res', T + '/gen'
for d in (CLASSES, RES, GEN):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

def patch(text):
    text = text.replace('<id name=', '<item type="id" name=')
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')

packages, res_dirs = [], []
for aar in sorted(glob.glob(T + '/aars/*.aar')):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for jar in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
            with z.open(jar) as j, zipfile.ZipFile(j) as classes:
                classes.extractall(CLASSES)
        files = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not files:
            continue
        packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
        res_dirs.append(RES + '/' + name)
        texts = {n: z.read(n).decode() for n in files if n.endswith('.xml')}
        macros = {}
        for text in texts.values():
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        for n in files:
            if re.search(r'-v(3\d|[4-9]\d)\b', n):
                continue
            out = RES + '/' + name + '/' + n[4:]
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if n not in texts:
                with open(out, 'wb') as f:
                    f.write(z.read(n))
                continue
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', patch(texts[n]))
            while '@macro/' in text:
                text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
            with open(out, 'w') as f:
                f.write(text)
shutil.rmtree(T + '/aars')  # copy-dependencies never removes an older version itself

subprocess.run(['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', 'src/main/res']
               + [a for d in res_dirs for a in ('-S', d)]
               + ['-m', '-J', GEN, '-F', T + '/app.apk', '--extra-packages', ':'.join(packages)],
               check=True)
os.remove(GEN + '/com/dalleto/app/R.java')  # the committed R.java is compiled instead
