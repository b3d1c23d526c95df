/*
 * Shows guest services as a grid of buttons and lets the user order one, with or without a typed
 * message. The fragment observes three LiveData streams from its view model. A new service list
 * builds a new ButtonAdapter, the loading flag toggles the indicator, and a new icon map only asks
 * the adapter to redraw, because getView reads the current icon map itself on each call. A grid
 * click looks up the GuestServiceReply through the adapter and shows a confirmation dialog.
 * Confirming hands the order to the view model and then pops back to the home destination.
 */
package com.bravolin.rcontrol.ui.guestservices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.bravolin.amara.data.GuestServiceReply;
import com.bravolin.rcontrol.R;
import com.pixplicity.sharp.Sharp;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuestServicesFragment extends Fragment
{
    private static final String TAG="GuestServicesFragment";
    private GuestServicesViewModel guestServicesViewModel;
    /**
     * Shown while the repository reports loading. It is hidden either by the loading flag or as
     * soon as a non-null service list arrives.
     */
    private View loadingIndicator;

    private GridView buttonGrid;
    /**
     * Null until the first non-null service list arrives, then replaced (not updated) on every
     * later list.
     */
    private  ButtonAdapter buttonAdapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,Bundle bundle)
    {
        // Scoped to this fragment, so the instance lives as long as the fragment and is not shared
        // with the activity.
        guestServicesViewModel = new ViewModelProvider(this).get(GuestServicesViewModel.class);
        View view = layoutInflater.inflate(R.layout.fragment_guestservices, viewGroup, false);
        buttonGrid = view.findViewById(R.id.buttonGrid);
        loadingIndicator=view.findViewById(R.id.loadingIndicatorG);

        // Observers are tied to the view lifecycle, so they stop when the view is destroyed and
        // are added again on each onCreateView.
        guestServicesViewModel.getGuestServices().observe(getViewLifecycleOwner(), new Observer<ArrayList<GuestServiceReply>>()
        {
            @Override
            public void onChanged(ArrayList<GuestServiceReply> guestServiceList)
            {
                // A null list keeps the current adapter and leaves the indicator in whatever state
                // the loading flag set.
                if (guestServiceList!=null)
                {
                    loadingIndicator.setVisibility(View.GONE);
                    setupAdapter(guestServiceList);
                }
                else
                {
                    Log.e(TAG,"guestservice list is NULL");
                }
            }
        });

        guestServicesViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean isLoading)
            {
                if (isLoading)
                {
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
                else
                {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        });

        // The map itself is not used here. Redrawing makes getView read getIcons().getValue()
        // again, so icons that arrive after the list still show up. Icons that arrive before the
        // adapter exists need nothing, since the first getView reads them anyway.
        guestServicesViewModel.getIcons().observe(getViewLifecycleOwner(), new Observer<HashMap<String, Drawable>>()
        {
            @Override
            public void onChanged(HashMap<String, Drawable> drawables)
            {
                if (buttonAdapter!=null)
                {
                    buttonAdapter.notifyDataSetChanged();
                }
            }
        });

        buttonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int i, long l)
            {
                // getItemAtPosition returns ButtonAdapter.getItem, which is the list element at
                // the clicked position.
                final GuestServiceReply  gservice = (GuestServiceReply) adapterView.getItemAtPosition(i);
                Log.d(TAG, "selected service: " + gservice.title);
                // Services that take a guest message always open the text dialog. The ordered flag
                // is checked only on the plain path below.
                if (gservice.allowGuestMessage) // show dialog
                {
                    Log.d(TAG, "Allow guest message - add a textfield");

                    LayoutInflater li = LayoutInflater.from(getContext());
                    // Inflated with no parent because the dialog supplies its own container. The
                    // EditText etUserInput inside it holds the message.
                    View promptsView = li.inflate(R.layout.dialog_gservice, null);

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setView(promptsView);
                    final EditText editText=promptsView.findViewById(R.id.etUserInput);
                    alertDialogBuilder.setMessage(gservice.description)
                            .setTitle(R.string.guestservices_conftitle);
                    alertDialogBuilder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,int which)
                                {
                                    String reasonEntered = editText.getText().toString();
                                    // An empty message orders nothing. The dialog still closes
                                    // because its positive button dismisses it, so the user has to
                                    // tap the service again.
                                    if (reasonEntered.isEmpty())
                                    {
                                        Toast.makeText(getActivity(), R.string.guestservice_no_message, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), R.string.guestservice_order_sent, Toast.LENGTH_LONG).show();
                                        // The toast above is shown before this call and does not
                                        // reflect how the order turns out.
                                        guestServicesViewModel.orderService(gservice.id, reasonEntered);
                                        // go back to the home screen
                                        NavController navController = Navigation.findNavController(getView());
                                        // With inclusive false, nav_home stays on the back stack
                                        // and every destination above it is removed, so Back from
                                        // home does not return here. If nav_home is not on the
                                        // stack, nothing is popped.
                                        navController.popBackStack(R.id.nav_home, false);
                                    }
                                }
                            }
                    );
                    // A null listener makes the back button just dismiss the dialog without
                    // ordering.
                    alertDialogBuilder.setNegativeButton(R.string.back, null).show();
                }
                else // simply order
                {
                    // An already ordered service only shows a toast, with no dialog and no second
                    // order.
                    if (gservice.ordered)
                    {
                        Toast.makeText(getActivity(), R.string.guestservice_order_underway, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(gservice.description).setTitle(R.string.guestservices_conftitle);
                        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Toast.makeText(getActivity(), R.string.guestservice_order_sent, Toast.LENGTH_LONG).show();
                                        // A null text marks an order without a guest message.
                                        guestServicesViewModel.orderService(gservice.id, null);
                                        // go back to the home screen
                                        NavController navController = Navigation.findNavController(getView());
                                        navController.popBackStack(R.id.nav_home, false);
                                    }
                                }
                        );
                        alertDialogBuilder.setNegativeButton(R.string.back, null).show();
                    }
                }
            }
        });
        return view;
    }


    /**
     * The adapter keeps a reference to the given list, not a copy.
     */
    private void setupAdapter(List<GuestServiceReply> reply)
    {
        Log.d(TAG, "setupAdapter");
        buttonAdapter=new ButtonAdapter(reply);
        buttonGrid.setAdapter(buttonAdapter);
    }

    /**
     * An inner class, so getView can reach the fragment's view model, activity and string
     * resources. It maps each GuestServiceReply to a grid cell with a title and an icon.
     */
    public class ButtonAdapter extends BaseAdapter
    {
        private List<GuestServiceReply> guestservices;

        public ButtonAdapter(List<GuestServiceReply> guestservices)
        {
            this.guestservices=guestservices;
        }

        @Override
        public int getCount()
        {
            return guestservices.size();
        }

        @Override
        public Object getItem(int i)
        {
            return guestservices.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The position doubles as the id, so ids only match items while the list stays the
            // same.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Read on every call rather than stored, so a redraw after the icon observer fires
            // sees the latest map.
            Map<String,Drawable> icons=guestServicesViewModel.getIcons().getValue();
            // Parses timestamps of the form yyyy-MM-ddTHH:mm:ss with no zone part, so they are
            // read in the device's default time zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            Log.d(TAG,"getView: "+i);
            ServiceViewHolder holder;
            View localView=view;
            // A null view means no recycled cell is available, so one is inflated and a
            // ServiceViewHolder is stored in its tag. Otherwise the holder in the tag spares the
            // findViewById lookups.
            if (localView == null)
            {
                localView=getActivity().getLayoutInflater().inflate(R.layout.guestservice_grid_element, null);
                holder=new ServiceViewHolder();
                holder.title = localView.findViewById(R.id.service_text);
                holder.icon = localView.findViewById(R.id.service_icon);
                holder.icon.setAdjustViewBounds(true);
                // With adjustViewBounds on, the icon is capped at 150 by 150 pixels and keeps its
                // aspect ratio.
                holder.icon.setMaxWidth(150);
                holder.icon.setMaxHeight(150);
                localView.setTag(holder);
            }
            else
            {
                holder = (ServiceViewHolder)localView.getTag();
            }
            GuestServiceReply srv=guestservices.get(i);
            // An ordered cell gets a second line with the order-underway text and how long ago the
            // order was made, rounded to minutes, for example "5 minutes ago".
            if (srv.ordered==true)
            {
                String latestOrder;
                try
                {
                    Log.d(TAG, "srv.createAt="+srv.createdAt);
                    Date date = format.parse(srv.createdAt);
                    CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(),System.currentTimeMillis(),DateUtils.MINUTE_IN_MILLIS);
                    latestOrder=relativeTime.toString();
                } catch (ParseException e)
                {
                    e.printStackTrace();
                    latestOrder=srv.createdAt;
                }
                holder.title.setText(srv.title + "\n"+getString(R.string.guestservice_order_underway)+" "+latestOrder);
            }
            else
            {
                holder.title.setText(srv.title);
            }
            // SVG icons are rendered with Sharp from a file of that name in the app's internal
            // files directory. The map entry is only checked for presence; its Drawable is not
            // used.
            if (srv.icon.endsWith(".svg"))
            {
                File iconFile = getActivity().getFileStreamPath(srv.icon);
                // Both conditions must hold. If either fails, the placeholder is shown centred
                // instead of stretched.
                if (icons.containsKey(srv.icon)&&iconFile.exists())
                {
                    Sharp.loadFile(iconFile).into(holder.icon);
                    // FIT_XY stretches the rendered SVG to the view bounds, which were capped at
                    // 150 pixels above.
                    holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                else
                {
                    holder.icon.setImageResource(R.drawable.icon_placeholder_noposter);
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
            else
            {
                // Other formats use the Drawable held in the icon map under the same icon name.
                if (icons.containsKey(srv.icon))
                {
                    Drawable drawable = icons.get(srv.icon);
                    if (drawable != null)
                    {
                        holder.icon.setImageDrawable(drawable);
                    }
                    else
                    {
                        Log.e(TAG, "no icon for "+srv.icon);
                    }
                }
            }
            return localView;
        }
    }

    /**
     * Stored in each cell's tag. Its fields are package-private, so the adapter sets them
     * directly.
     */
    public static class ServiceViewHolder
    {
        TextView title;
        ImageView icon;
    }
}
