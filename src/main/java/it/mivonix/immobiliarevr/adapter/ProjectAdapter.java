package it.mivonix.immobiliarevr.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.model.Project;
import it.mivonix.immobiliarevr.utils.ProjectInteractionListener;
import it.mivonix.immobiliarevr.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter per i progetti da remoto.
 */
public class ProjectAdapter extends BaseAdapter {

    /**
     * Two lists: the full set that filtering always starts from, and the filtered set the rows are
     * drawn from.
     */
    private Context mContext;
    private List<Project> mListaProgetti;
    private List<Project> mListaProgettiFiltrata;
    private ProjectInteractionListener mInteractionListener;
    private ProjectFilter mProjectFilter;
    private boolean mShowDownloadOption;
    private boolean mShowShareOption;

    //constructor
    public ProjectAdapter(Context context,
                          List<Project> listaProgetti,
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
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.project_list_item, parent, false);

            holder = new ViewHolder();
            holder.cardView = (CardView) convertView.findViewById(R.id.card);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.cover);
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.descText = (TextView) convertView.findViewById(R.id.desc);
            holder.downloadButton = (Button) convertView.findViewById(R.id.button_download);
            holder.deleteButton = (Button) convertView.findViewById(R.id.button_delete);
            holder.shareButton = (Button) convertView.findViewById(R.id.button_share);
            convertView.setTag(holder);
        }
        else {
            //altrimenti prendiamo l'holder associato
            holder = (ViewHolder) convertView.getTag();
        }

        //impostiamo i dati nell'holder in base al progetto attuale
        final Project currentProject = mListaProgettiFiltrata.get(position);
        holder.titleText.setText(currentProject.getName());
        holder.descText.setText(currentProject.getDescription());

        //gestiamo l'eventuale scaricamento del progetto ad ogni riga
        holder.downloadButton.setVisibility(mShowDownloadOption ? View.VISIBLE : View.GONE);
        holder.deleteButton.setVisibility(View.GONE);
        if (mShowDownloadOption && Utils.isProjectDownloaded(mContext, "" + currentProject.getProjectID())) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInteractionListener.onDonwloadPremuto(position);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInteractionListener.onDeletePremuto(position);
            }
        });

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

        //usiamo Glide per i caricamenti asincroni
        final String currentUrl = currentProject.getBackgroundUrl();
        // The image is loaded on every bind, so a recycled row gets the current project's cover
        // rather than keeping the previous one.
        Glide.with(mContext).load(currentUrl).centerCrop().into(holder.coverImage);


        //share option
        holder.shareButton.setVisibility(mShowShareOption ? View.VISIBLE : View.GONE);
        if (mShowShareOption) {
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mInteractionListener.onSharePremuto(position);
                }
            });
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
            List<Project> filteredList = new ArrayList<>();
            for (Project project : mListaProgetti) {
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
            mListaProgettiFiltrata = constraint.length() == 0 ? mListaProgetti : (List<Project>) results.values;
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
        Button downloadButton;
        Button deleteButton;
        Button shareButton;
    }


}
