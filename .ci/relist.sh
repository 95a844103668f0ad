#!/bin/bash
# Usage: .ci/relist.sh [worktree]  (default: current git top)
# Regenerates R (mvn initialize), then finds by fixpoint which Java files compile together
# (src/main/java + stubs/java, *.2.java always excluded), rewrites pom.xml's <excludes> to the
# first-commit files that don't compile, and reports new (non-first-commit) files that fail.
# Errors of each round: target/relist/errors-N.txt (round 1 = the real errors with every file present).
set -u
WT=${1:-$(git rev-parse --show-toplevel)}
cd "$WT" || exit 2
mvn -q -o -B initialize > target-init.log 2>&1 || { cat target-init.log; rm -f target-init.log; exit 1; }
rm -f target-init.log
mkdir -p target/relist; R=target/relist
if [ ! -f $R/cp.txt ] || [ pom.xml -nt $R/cp.txt ]; then
  mvn -q -o -B dependency:build-classpath -Dmdep.outputFile=$R/cp.raw >/dev/null 2>&1 || mvn -q -B dependency:build-classpath -Dmdep.outputFile=$R/cp.raw >/dev/null
  tr ':' '\n' < $R/cp.raw | grep -v '\.aar$' > $R/cp.txt
fi
CP=$( (cat $R/cp.txt; ls target/aar-x/*/classes.jar 2>/dev/null) | tr '\n' ':')
FIRST=$(git rev-list --max-parents=0 HEAD | tail -1)
git ls-tree -r --name-only $FIRST src/main/java | grep '\.java$' | sort > $R/first.txt
( find src/main/java -name '*.java' ! -name '*.2.java'; [ -d stubs/java ] && find stubs/java -name '*.java' ) | sort > $R/cur.txt
find target/generated-sources/r -name '*.java' > $R/rfiles.txt
: > $R/dropped.txt
for i in $(seq 1 50); do
  rm -rf $R/out; mkdir -p $R/out
  javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 100000 -proc:none -cp "$CP" -d $R/out @$R/cur.txt @$R/rfiles.txt > $R/errors-$i.txt 2>&1
  bad=$(grep -oE '^[^ :]+\.java:[0-9]+: error' $R/errors-$i.txt | cut -d: -f1 | grep -v '^target/' | sort -u)
  n=$(echo -n "$bad" | grep -c .)
  echo "round $i: $(wc -l < $R/cur.txt) files, $n failing"
  [ "$n" = 0 ] && break
  echo "$bad" >> $R/dropped.txt
  grep -vxF -f <(echo "$bad") $R/cur.txt > $R/cur2.txt; mv $R/cur2.txt $R/cur.txt
done
if grep -q 'target/generated' $R/errors-$i.txt; then echo "errors in generated R:"; grep -A2 'target/generated' $R/errors-$i.txt | head; fi
sort -u $R/dropped.txt -o $R/dropped.txt
# first-commit files not compiling, plus .2 files
( grep -xF -f $R/first.txt $R/dropped.txt; grep '\.2\.java$' $R/first.txt | while read -r f; do [ -f "$f" ] && echo "$f"; done ) | sort -u | sed 's|^src/main/java/||' > $R/excl.txt
python3 - "$R/excl.txt" <<'PY'
import re,sys
x=[l.strip() for l in open(sys.argv[1]) if l.strip()]
s=open('pom.xml').read()
body=''.join('            <exclude>%s</exclude>\n'%l for l in x)
s=re.sub(r'(          <excludes>\n)(.*?)(          </excludes>)', lambda m: m.group(1)+body+m.group(3), s, flags=re.S)
open('pom.xml','w').write(s)
PY
echo "excluded first-commit files: $(wc -l < $R/excl.txt)"
newbad=$(grep -vxF -f $R/first.txt $R/dropped.txt)
if [ -n "$newbad" ]; then echo "NEW FILES THAT FAIL (fix them; errors in $R/errors-*.txt):"; echo "$newbad"; exit 1; fi
