package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.allpointsrewards.view.favorites.MyRewardItemRow

object RewardItemMapper {

    /**
     * Each programme's name as a header, then its rewards. A reward row belongs to
     * [appRetailerId] when given, else to the programme the server names.
     */
    fun map(response: RewardListResponse, appRetailerId: String?): List<ListItem> =
        response.rewardGroups.orEmpty().flatMap { group ->
            val retailerId = appRetailerId ?: group.programRetailerId.orEmpty()
            listOfNotNull(group.groupName?.let(::GroupHeaderRow)) +
                group.rewardItems.orEmpty().map { MyRewardItemRow(retailerId, it) }
        }
}
