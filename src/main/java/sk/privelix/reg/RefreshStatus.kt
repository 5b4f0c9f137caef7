package sk.privelix.reg

/** Poll the status over LAN. On success publish it and clear the offline and
 *  handoff flags; on failure mark offline and fall back to the remote route. */
internal suspend fun HeatModel.refreshStatus(api: HeatApi) {
    runCatching { api.status() }
        .onSuccess {
            noteLan()
            // Only a successful poll clears offline and handoff; failures leave handoff untouched.
            _status.value = it; _offline.value = false; _handoff.value = false
        }
        .onFailure { _offline.value = true; failToRemote() }
}
