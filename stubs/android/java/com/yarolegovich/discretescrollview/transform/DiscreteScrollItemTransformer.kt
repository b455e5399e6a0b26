// Stand-in for the discretescrollview library's DiscreteScrollItemTransformer: changes an item view
// by its position relative to the centre (0 = centred, -1 / 1 = one item to the left / right).
package com.yarolegovich.discretescrollview.transform

import android.view.View

interface DiscreteScrollItemTransformer {
    fun transformItem(item: View, position: Float)
}
