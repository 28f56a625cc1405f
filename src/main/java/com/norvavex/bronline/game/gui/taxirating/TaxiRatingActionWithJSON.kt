package com.norvavex.bronline.game.gui.taxirating

class TaxiRatingActionWithJSON
