#!/usr/bin/env bash
# Starts MovieLab: the stand-ins (stubs/start.sh), then the real app under Robolectric
# (src/test/java/com/example/movielab/AppLauncher.kt). It waits for the first screen, writes
# target/screenshot.png and prints the texts on screen. Usage: bash start.sh [route], e.g.
# bash start.sh source_management
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")"
bash stubs/start.sh
MOVIELAB_ROUTE="${1:-}" mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/screenshot.png"
