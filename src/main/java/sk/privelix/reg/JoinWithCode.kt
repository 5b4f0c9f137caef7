/*
 * Accepts only a six-digit code, pairs through the model, emits the outcome message and starts
 * remote mode only after a successful pairing.
 */
package sk.privelix.reg

suspend fun joinWithCode(code: String, model: HeatModel) {
    val entered = code.trim()
    val message = if (entered.length == 6 && entered.all { it.isDigit() }) {
        if (!model.pairOverLink(entered)) "Kód neprešiel" else "Telefón je spárovaný"
    } else {
        "Kód má šesť číslic"
    }
    model._message.tryEmit(message)
    if (message == "Telefón je spárovaný") model.startRemote()
}
