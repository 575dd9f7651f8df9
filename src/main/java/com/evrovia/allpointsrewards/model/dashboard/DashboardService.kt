package com.evrovia.allpointsrewards.model.dashboard

import com.evrovia.allpointsrewards.model.ServerResponse
import com.google.gson.JsonElement
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface DashboardService {
    @POST("DashboardService.svc/GetDashboard")
    fun getDashboard(@Body body: DashboardBody): Single<DashboardResponse>
}

data class DashboardBody(val latitude: String?, val longitude: String?)

/** The Home items for a place, in order, and the logged-in user's reward programme totals. */
class DashboardResponse(val items: List<JsonElement>?, val rewardStatuses: List<RewardStatusTotal>?) : ServerResponse()

class RewardStatusTotal(val id: String, val rewardId: String, val title: String?, val total: Long)
