#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework-res, unzip, Maven, a JDK) where it is
# missing, then builds and runs the tests (./build.sh test) or starts the app (./build.sh start).
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v javac >/dev/null || need+=(openjdk-17-jdk-headless)
command -v mvn >/dev/null || need+=(maven)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
