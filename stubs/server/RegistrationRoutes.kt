package stubs.server

/** Accounts: sign-up, log in, profile, password recovery, settings, feedback, messages. */
fun StubServer.registrationRoutes() {
    route("GET", "ConsumerService.svc/Consumer") { request -> withAccount(request) { ok(it) } }
}
