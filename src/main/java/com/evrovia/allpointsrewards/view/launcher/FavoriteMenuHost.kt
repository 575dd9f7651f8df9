package com.evrovia.allpointsrewards.view.launcher

/** A screen with the favourite item in its options menu (see FavoriteMenu.kt). */
interface FavoriteMenuHost {
    val favoriteMenuController: FavoriteMenuController
}
