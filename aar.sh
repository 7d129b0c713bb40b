#!/bin/sh
# Run by Maven in process-sources: puts the classes of the AARs that copy-dependencies left in
# target/dependency into target/classes (Maven puts no AAR on a class path) and makes R for this
# library and for those AARs with Debian's aapt.
set -e
cd target
rm -rf aar r && mkdir -p aar r classes
res="" pkgs=""
for f in dependency/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name=…>
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $( [ -d ../src/test/res ] && echo -S ../src/test/res ) $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F r.apk --extra-packages "${pkgs#:}"
javac --release 8 -nowarn -d classes $(find r -name '*.java')
