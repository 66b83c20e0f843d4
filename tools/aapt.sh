#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (v1), called by maven-antrun-plugin in generate-sources.
#  - unzips every AAR that maven-dependency-plugin copied to target/aar/; puts its classes.jar and
#    libs/*.jar into target/classes (on the compile and test class paths)
#  - runs aapt over src/main/res + every AAR res/, with framework-res.apk (API 29) as the base:
#    target/<name>.ap_ for Robolectric, target/generated-sources/r/<lib pkg>/R.java for the AARs
#  - keeps the committed, hand-written com/garlezo/app/R.java: its ids are pinned by public.xml and
#    checked here against the built table
# args: <basedir> <build dir> <framework-res.apk> <java.home>
set -euo pipefail
base=$1; out=$2; fw=$3; java="$4/bin/java"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }
ap="$out/garlezo.ap_"; gen="$out/generated-sources/r"

rm -rf "$out/aars" "$out/app-res" "$gen"; mkdir -p "$out/aars" "$out/classes" "$gen"
for f in "$out"/aar/*.aar; do
  d="$out/aars/$(basename "$f" .aar)"
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$out/classes" || [ $? -eq 11 ]; fi
  done
done

# What aapt (v1) does not read in AARs built with aapt2:
#  <id name=".."/>                          -> <item type="id" name=".."/>
#  <attr format=".." name="android:.."/>    -> no format (aapt v1: 'has already been defined')
#  @id/x before the @+id/x that defines it  -> @+id/x
find "$out/aars" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
find "$out/aars" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

# The committed R.java keeps its ids: every resource of it that res/ defines is pinned by a generated
# public.xml, and every view id of it is declared in a generated ids.xml (aapt applies public.xml
# before it compiles the layouts). aapt (v1) aborts with "First type is not attr!" unless attr is type
# 0x01, but R.java has anim at 0x7f01: anim is pinned at 0x7f03 here, then types 0x01 and 0x03 are
# swapped back in the built .ap_ (tools/ArscTypeSwap.java) and in the generated library R.java files.
cp -r "$base/src/main/res" "$out/app-res"
awk '/static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1) }
     { while (match($0, /int [A-Za-z0-9_]+ = 0x[0-9a-fA-F]+/)) {
         split(substr($0, RSTART + 4, RLENGTH - 4), kv, / = /); print t "/" kv[1] " " tolower(kv[2])
         $0 = substr($0, RSTART + RLENGTH) } }' "$base/src/main/java/com/garlezo/app/R.java" \
  | sort > "$out/ids-committed.txt"
{ # what res/ defines: "type/R_name real.name"
  for f in "$out"/app-res/*/*; do
    d=$(basename "$(dirname "$f")"); n=$(basename "$f"); n=${n%%.*}
    case $d in values*) ;; *) echo "${d%%-*}/$n $n" ;; esac
  done
  cat "$out"/app-res/values/*.xml | grep -o '<\(color\|dimen\|string\|style\) name="[^"]*"' \
    | sed 's#<\([a-z]*\) name="\([^"]*\)"#\1 \2#' | while read -r t n; do echo "$t/${n//./_} $n"; done
} | sort -u > "$out/res-defined.txt"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  awk 'NR == FNR { real[$1] = $2; next }
       { split($1, tn, "/"); t = tn[1]; id = $2
         if (t == "id") { print "  <item type=\"id\" name=\"" tn[2] "\"/>"; real[$1] = tn[2] }
         if (!($1 in real)) next
         if (t == "anim") id = "0x7f03" substr(id, 7)
         print "  <public type=\"" t "\" name=\"" real[$1] "\" id=\"" id "\"/>"
         print $1 " " $2 > "'"$out"'/ids-pinned.txt" }' "$out/res-defined.txt" "$out/ids-committed.txt"
  echo '</resources>'; } > "$out/app-res/values/public.xml"

res_args=(-S "$out/app-res")   # first -S wins over the later ones
pkgs=()
for d in $(ls -d "$out"/aars/*/ | sort); do
  d=${d%/}
  if [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$ap"
set +x
"$java" "$base/tools/ArscTypeSwap.java" "$ap" 0x01 0x03
find "$gen" -name R.java -exec sed -i -e 's/0x7f01/0x7fXX/g' -e 's/0x7f03/0x7f01/g' -e 's/0x7fXX/0x7f03/g' {} +
rm -f "$gen/com/garlezo/app/R.java"   # the app keeps its committed, hand-written R.java

# every pinned id of the hand-written R.java must be the one in the built table
aapt dump resources "$ap" | sed -n 's/^ *spec resource \(0x[0-9a-f]*\) com\.garlezo\.app:\([^:]*\):.*/\2 \1/p' \
  | tr . _ | sort > "$out/ids-built.txt"
missing=$(sort "$out/ids-pinned.txt" | comm -23 - "$out/ids-built.txt")
if [ -n "$missing" ]; then
  echo "R.java ids that the built resources do not have (fix res/ or R.java):" >&2
  echo "$missing" >&2; exit 1
fi
echo "aapt: $(wc -l < "$out/ids-pinned.txt") ids of the hand-written R.java match the built table"
