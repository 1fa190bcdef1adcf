/*
 * The folder path shown after the space title on the browsing screen, one step per folder. A tap
 * on a clickable step opens that folder with the path cut after it; a tap on the space title opens
 * the space's root.
 */
package com.renvivo.app.ui.cloud.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvivo.app.app.ext.navigation
import com.renvivo.app.data.model.bean.cloud.FilePathNavigation

class FilePathNavigationAdapter(
    private val spaceType: Int?,
    private val allianceId: String?,
    recyclerView: RecyclerView,
    rootView: TextView,
    private val steps: List<FilePathNavigation>
) : RecyclerView.Adapter<FilePathNavigationAdapter.ViewHolder>() {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    init {
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        // Inside a folder the title leads back to the space's root.
        if (steps.isNotEmpty()) {
            rootView.setOnClickListener {
                navigation(
                    "app/cloud/cloudFileBrowsing",
                    "spaceType" to spaceType,
                    "allianceId" to allianceId
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(TextView(parent.context))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val step = steps[position]
        holder.textView.text = " > ${step.name}"
        // The last step is the folder on screen.
        holder.textView.setOnClickListener(
            if (step.clickable && position < steps.size - 1) {
                {
                    navigation(
                        "app/cloud/cloudFileBrowsing",
                        "spaceType" to spaceType,
                        "parentId" to step.id,
                        "parentName" to step.name,
                        "allianceId" to allianceId,
                        "navigation" to steps.subList(0, position + 1).toMutableList()
                    )
                }
            } else null
        )
    }

    override fun getItemCount(): Int = steps.size
}
