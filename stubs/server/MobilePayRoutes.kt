package stubs.server

/** The pay-at-pump processor. */
fun StubServer.mobilePayRoutes() {
}
