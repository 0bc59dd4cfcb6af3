#!/bin/bash
# Recomputes the compiler's exclude list in pom.xml: compiles the build with the files now on the
# list, drops those with errors and every listed file that references them (tools/closure.py), and
# repeats until all compiles cleanly; the list only shrinks. Then puts the tests whose classes are
# out on <testExcludes>.
# Needs a build once before (mvn -B test-compile) for target/aars and the class path.
set -e
cd "$(dirname "$0")/.."
W=target/excludes; rm -rf $W; mkdir -p $W
mvn -q -B dependency:build-classpath -Dmdep.outputFile=$W/cp.txt -Dmdep.includeScope=test > /dev/null
mkdir -p $W/aarclasses
for d in target/aar-x/*/; do
  case "$d" in *monitor*|*espresso*) continue;; esac
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d $W/aarclasses -x 'META-INF/*' || true; }
done
cp="$(cat $W/cp.txt):$W/aarclasses"
lombok=$(tr ':' '\n' < $W/cp.txt | grep lombok | head -1)
find src/main/java stubs target/generated-sources/r -name '*.java' | sort > $W/all.txt
# The files now on <excludes> are the candidates; the rest is the build, which stays in. A file of
# the build that fails once the candidates are added (a name made ambiguous) drops the candidates
# it references.
python3 - "$W" <<'PY'
import re, sys
w = sys.argv[1]
ex = set(re.findall(r'<exclude>([^<]+)</exclude>', open('pom.xml').read()))
allf = open(w + '/all.txt').read().split()
keep = [f for f in allf if re.sub(r'^(src/main/java|stubs)/', '', f) not in ex]
open(w + '/keep.txt', 'w').write('\n'.join(keep) + '\n')
PY
cp $W/all.txt $W/cur.txt
for i in $(seq 1 40); do
  rm -rf $W/cls; mkdir -p $W/cls
  javac -J-Xmx6g -d $W/cls -cp "$cp" -processorpath "$lombok" -Xmaxerrs 1000000 -nowarn -encoding UTF-8 @$W/cur.txt > $W/err.txt 2>&1 || true
  grep -oE '^[^ :]+\.java:[0-9]+: error' $W/err.txt | cut -d: -f1 | sort -u > $W/bad.txt
  echo "round $i: $(wc -l < $W/cur.txt) files, $(wc -l < $W/bad.txt) with errors"
  [ -s $W/bad.txt ] || break
  python3 tools/closure.py . $W/cur.txt $W/bad.txt $W/keep.txt > $W/next.txt
  if cmp -s $W/next.txt $W/cur.txt; then echo "the build itself fails:"; grep error $W/err.txt | head; exit 1; fi
  mv $W/next.txt $W/cur.txt
done
sort $W/cur.txt > $W/ok.txt
python3 - "$W" <<'PY'
import re, subprocess, sys, os
w = sys.argv[1]
ok = set(open(w + '/ok.txt').read().split())
allf = open(w + '/all.txt').read().split()
ex = sorted(re.sub(r'^(src/main/java|stubs)/', '', f) for f in allf
            if re.match(r'^(src/main/java|stubs)/', f) and f not in ok)
cp = open(w + '/cp.txt').read().strip() + ':' + w + '/aarclasses:target/test-classes'
tex = []
for root, _, files in os.walk('src/test/java'):
    for n in files:
        t = os.path.join(root, n)
        r = subprocess.run(['javac', '-d', w + '/tcls', '-cp', w + '/cls:' + cp, '-nowarn', '-encoding', 'UTF-8', t],
                           capture_output=True)
        if r.returncode:
            tex.append(t[len('src/test/java/'):])
p = open('pom.xml').read()
p = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + '            <!--EXCLUDES-->\n'
           + '\n'.join('            <exclude>%s</exclude>' % e for e in ex) + m.group(2), p, flags=re.S)
p = re.sub(r'(<testExcludes>\n\s*<!--TESTEXCLUDES-->).*?(\s*</testExcludes>)', lambda m: m.group(1)
           + ''.join('\n            <testExclude>%s</testExclude>' % e for e in sorted(tex)) + m.group(2), p, flags=re.S)
open('pom.xml', 'w').write(p)
print('excluded:', len(ex), 'tests excluded:', tex)
PY
