package stubs.server

/** Reward cards, mobile ID and catalog rewards. */
fun StubServer.cardsRoutes() {
}
