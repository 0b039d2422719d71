package it.mivonix.immobiliarevr.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.model.LocalAsset;
import it.mivonix.immobiliarevr.model.LocalProject;
import it.mivonix.immobiliarevr.utils.ProjectInteractionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter per i progetti locali.
 */
public class LocalProjectAdapter extends BaseAdapter {

    /**
     * The filtered list starts as the same object as the full list, so until a non-empty filter
     * runs, changes to the caller's list show up directly in the rows.
     */
    private Context mContext;
    private List<LocalProject> mListaProgetti;
    private List<LocalProject> mListaProgettiFiltrata;
    private ProjectInteractionListener mInteractionListener;
    private ProjectFilter mProjectFilter;
    private boolean mShowDownloadOption;
    private boolean mShowShareOption;

    //constructor
    public LocalProjectAdapter(Context context,
                          List<LocalProject> listaProgetti,
                          ProjectInteractionListener listener,
                          boolean showDownload,
                          boolean showShare) {
        mContext = context;
        mListaProgetti = listaProgetti;
        mListaProgettiFiltrata = listaProgetti;
        mInteractionListener = listener;
        mProjectFilter = new ProjectFilter();
        mShowDownloadOption = showDownload;
        mShowShareOption = showShare;
    }

    @Override
    public int getCount() {
        // Counts only the filtered view; after a filter, positions refer to that list, not to the
        // full one.
        return mListaProgettiFiltrata.size();
    }

    @Override
    public Object getItem(int position) {
        return mListaProgettiFiltrata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        //la prima volta (se il framework lo crea), creiamo la view e l'holder
        if (convertView == null) {
            // Inflating with attachToRoot false lets the ListView attach the row itself while
            // still taking layout params from the parent.
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.project_list_item, parent, false);

            holder = new ViewHolder();
            holder.cardView = (CardView) convertView.findViewById(R.id.card);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.cover);
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.descText = (TextView) convertView.findViewById(R.id.desc);
            convertView.setTag(holder);
        }
        else {
            //altrimenti prendiamo l'holder associato
            holder = (ViewHolder) convertView.getTag();
        }

        //impostiamo i dati nell'holder in base al progetto attuale
        final LocalProject currentProject = mListaProgettiFiltrata.get(position);
        holder.titleText.setText(currentProject.getName());
        holder.descText.setText(currentProject.getAddress());

        //download option
        if (mShowDownloadOption) {
        }

        //click listener sull'intera riga
        //TODO: controllare eventuale solidita' dell'uso della variabile position
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured here is the row's position in the filtered list at bind
                // time, so the listener receives an index into that list, not into the full
                // project list.
                mInteractionListener.onPlayPremuto(position);
            }
        });

        //usiamo Glide per i caricamenti asincroni della copertina (primo asset del progetto)
        List<LocalAsset> assetList = LocalAsset.find(LocalAsset.class, "project=?", currentProject.getId().toString());

        // With no assets the cover is cleared, so a recycled row drops the image (or pending load)
        // of the previous project.
        if(assetList!=null && assetList.size()>0) {
            LocalAsset asset = assetList.get(0);
            // The first asset found is used as the cover; Glide loads it asynchronously, which
            // keeps row binding quick.
            Glide.with(mContext).load(new File(asset.getPath())).centerCrop().into(holder.coverImage);
        } else {
            Glide.clear(holder.coverImage);
        }


        //share option
        if (mShowShareOption) {
        }

        return convertView;
    }

    public Filter getFilter() {
        return mProjectFilter;
    }

    private class ProjectFilter extends Filter {
        //custom filter per il listview
        @Override
        protected FilterResults performFiltering(CharSequence key) {

            FilterResults results = new FilterResults();

            //filtriamo quelli che hannno la chiave nel nome
            List<LocalProject> filteredList = new ArrayList<>();
            for (LocalProject project : mListaProgetti) {
                // Matching is a case-insensitive substring test on the name, so an empty key keeps
                // every project; a project with a null name would throw here.
                if (project.getName().toLowerCase().contains(key.toString().toLowerCase())) {
                    filteredList.add(project);
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible list with the filter result; the full list is kept unchanged
            // for the next filter. An empty key shows the full list itself again, so later
            // refills of it show up (the search view also sends one when the menu is rebuilt).
            mListaProgettiFiltrata = constraint.length() == 0 ? mListaProgetti : (List<LocalProject>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * View holder per i singoli elementi del ListView, per
     * velocizzare l'operazione di ricerca degli elementi
     */
    private static class ViewHolder {
        CardView cardView;
        ImageView coverImage;
        TextView titleText;
        TextView descText;
    }


}
