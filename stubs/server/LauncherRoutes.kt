package stubs.server

/** Home dashboard and launch check. */
fun StubServer.launcherRoutes() {
}
