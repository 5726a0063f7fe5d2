#!/bin/sh
# Déballe les classes de chaque AAR dans target/classes, puis fait R et
# target/res.apk avec l'aapt de Debian (ressources de l'appli et des AAR).
set -e
res=""
for aar in target/dependency/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  mkdir -p "$d" target/classes
  (cd "$d" && jar xf "../../../$aar")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages androidx.appcompat:androidx.coordinatorlayout:androidx.core -J target/r -F target/res.apk
javac -nowarn -d target/classes $(find target/r -name '*.java')
