/*
 * Shows a vertical list of MatchData results, each row showing its tags and a horizontal strip of
 * character portraits. MatchAdapter inflates row_match for each entry and binds its tag labels
 * through MatchViewHolder. In the same bind call, it gives that row's rvCharList a fresh
 * InMatchAdapter over a copy of the entry's chars. All nested strips share one RecycledViewPool
 * held by the outer adapter, so a character cell scrolled out of one row can be reused by another.
 */
package kr.cytelor.amiya

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.net.URLEncoder

class MatchAdapter(private val dataSet: ArrayList<MatchData>) : RecyclerView.Adapter<MatchAdapter.MatchViewHolder>() {
    /**
     * Binds one row_match_char cell per CharacterData inside a single match row; the list it
     * receives is a copy made by the outer adapter.
     */
    class InMatchAdapter(private val dataSet: ArrayList<CharacterData>) : RecyclerView.Adapter<InMatchAdapter.InMatchViewHolder>() {
        class InMatchViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            private val tvCharName: TextView = v.findViewById(R.id.tvCharName)
            private val ivChar: ImageView = v.findViewById(R.id.ivChar)
            private val botColor: LinearLayout = v.findViewById(R.id.botColor)
            fun bind(data: CharacterData) {
                // The portrait is loaded from the app assets, keyed by the URL-encoded English
                // name, so a name like "Some Name" looks for chars/Some+Name.png.
                Glide.with(itemView).load(Uri.parse(String.format("file:///android_asset/chars/%s.png", URLEncoder.encode(data.name_en, "UTF-8")))).into(ivChar)
                tvCharName.text = data.name
                tvCharName.visibility = if (data.hideCharName) View.GONE else View.VISIBLE
                // Levels 1 through 5 each pick their own star color; every other value, such as 0
                // or 6, falls through to star_color_6.
                botColor.setBackgroundResource(when(data.level) {
                    1 -> R.drawable.star_color_1
                    2 -> R.drawable.star_color_2
                    3 -> R.drawable.star_color_3
                    4 -> R.drawable.star_color_4
                    5 -> R.drawable.star_color_5
                    else -> R.drawable.star_color_6
                })
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InMatchViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_match_char, parent, false)
            return InMatchViewHolder(view)
        }

        override fun onBindViewHolder(holder: InMatchViewHolder, position: Int) {
            holder.bind(this.dataSet[position])
        }

        override fun getItemCount(): Int {
            return this.dataSet.size
        }
    }

    class MatchViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val tvTag1: TextView = v.findViewById(R.id.tvTag1)
        private val tvTag2: TextView = v.findViewById(R.id.tvTag2)
        private val tvTag3: TextView = v.findViewById(R.id.tvTag3)
        private val tvTag4: TextView = v.findViewById(R.id.tvTag4)
        private val tvTag5: TextView = v.findViewById(R.id.tvTag5)
        private val tvConfirmTag: TextView = v.findViewById(R.id.tvConfirmTag)
        val rvCharList: RecyclerView = v.findViewById(R.id.rvCharList)
        fun bind(data: MatchData) {
            tvConfirmTag.visibility = if (data.onlyFourStar) View.VISIBLE else View.GONE
            // Tags 2 to 5 are hidden first so a recycled view shows no labels left over from an
            // earlier row; tvTag1 is not reset here.
            tvTag2.visibility = View.GONE
            tvTag3.visibility = View.GONE
            tvTag4.visibility = View.GONE
            tvTag5.visibility = View.GONE

            // i counts tags from 1, so each tag fills the next label in order; a sixth or later
            // tag goes to tvTag5 again through the else branch and overwrites it.
            var i = 1
            data.tags.forEach {
                (when (i) { 1 -> tvTag1; 2 -> tvTag2; 3 -> tvTag3; 4 -> tvTag4; else -> tvTag5 }).apply {
                    text = it.name
                    visibility = View.VISIBLE
                }
                i++
            }
        }
    }

    /**
     * One pool is shared by every nested rvCharList, so character cells move between rows instead
     * of each row inflating its own.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_match, parent, false)
        return MatchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        val data = dataSet[position].also {
            holder.rvCharList.setRecycledViewPool(viewPool)
            // A new horizontal layout manager is made on each bind; prefetching 10 items lets the
            // nested strip prepare its first cells before they scroll into view.
            val manager = LinearLayoutManager(holder.rvCharList.context, LinearLayoutManager.HORIZONTAL, false).apply {
                initialPrefetchItemCount = 10
            }
            holder.rvCharList.apply {
                layoutManager = manager
                // Nested scrolling is off, so the horizontal strip does not join nested scrolling
                // with the parent list.
                isNestedScrollingEnabled = false
                // The adapter is replaced on every bind with one backed by a copy of the entry's
                // chars, so later changes to MatchData.chars do not reach a strip that is already
                // bound.
                adapter = InMatchAdapter(ArrayList(it.chars))
                setRecycledViewPool(viewPool)
            }
        }
        holder.bind(data)
    }

    override fun getItemCount(): Int {
        return this.dataSet.size
    }
}
