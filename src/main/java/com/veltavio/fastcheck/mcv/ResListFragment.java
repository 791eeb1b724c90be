/*
 * Lists the children of the shared tree root McvMainActivity.sRoot, sorted by sComparator on a
 * background thread, under a header row that holds the current node's name. Peer units show their
 * online state after the name. Tapping a video input passes it to the host activity through
 * OnFragmentInteractionListener. Tapping any other node puts its name in the header and replaces
 * the list with its video-input children. onAttach requires the host to implement the listener,
 * and onDetach sends it null before dropping it.
 */
package com.veltavio.fastcheck.mcv;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.client.DomainNode;
import com.melraro.client.InputVideo;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class ResListFragment extends ListFragment {

    private OnFragmentInteractionListener mListener;
    private TextView mHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(Color.WHITE) ;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final TSNode root = McvMainActivity.sRoot;

        // The header takes list position 0, so node positions in click handling are shifted by
        // one.
        mHeader = (TextView) LayoutInflater.from(getActivity()).inflate(
                android.R.layout.simple_list_item_1, getListView(), false);
        mHeader.setText(root.getName());
        getListView().addHeaderView(mHeader);

        final ArrayAdapter<TSNode> adapter = new ArrayAdapter<TSNode>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Non-peer nodes keep the adapter's default text, which is the item's toString.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                TSNode item = getItem(position);
                if (item instanceof PeerUnit) {
                    boolean isOnline = ((PeerUnit) item).isOnline();
                    String name = item.getName();
                    textView.setText(String.format("%s(%s)", name, isOnline ? "在线" : "不在线"));
                }
                return textView;
            }
        };
        setListAdapter(adapter);

        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "显示列表中", "请稍候");
        final Activity activity = getActivity();
        // Copying and sorting run off the UI thread, and the progress dialog stays up until the
        // sorted items are posted back.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Collection<TSNode> children = root.getChildren();
                final ArrayList<TSNode> temp = new ArrayList<TSNode>();
                temp.addAll(children);

                Collections.sort(temp, sComparator);

                // ArrayAdapter must be changed on the UI thread, so the sorted items are
                // posted back to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getView is null once the fragment's view is gone, so results that arrive
                        // after that are dropped, but the dialog is still dismissed.
                        if (null != getView()) {
                            adapter.addAll(temp);
                            adapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Sends null so the host learns the list is going away; mListener is then cleared, and the
        // video click path checks for null before using it.
        mListener.onFragmentInteraction(null);
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Position 0 is the header row, which has no node.
        if (position == 0) return;

        TSNode node = (TSNode) l.getItemAtPosition(position);
        if (node instanceof InputVideo) {
            if (null != mListener) {
                mListener.onFragmentInteraction((InputVideo) node);
            }
        } else {
            mHeader.setText(node.getName());
            ArrayAdapter<TSNode> adapter = (ArrayAdapter<TSNode>)getListAdapter();
            // Notifications are off during the clear and the adds, so the list redraws once, at
            // the explicit notify below.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            // Only InputVideo children are listed; other children of the tapped node are left out.
            for (TSNode tsn : node.getChildren()) {
                if (tsn instanceof InputVideo) {
                    adapter.add(tsn);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(TSNode video);
    }

    /**
     * 排序规则。
     * 分组（DomainNode）排在其他节点之后，分组之间按名称排序。
     */
    public static Comparator<TSNode> sComparator = new Comparator<TSNode>() {
        @Override
        public int compare(TSNode lhs, TSNode rhs) {
            // Two domain nodes are ordered by name, and a domain node sorts after any other kind
            // of node.
            if (lhs instanceof DomainNode && rhs instanceof DomainNode) {
                return strCompare(lhs.getName(), rhs.getName());
            } else if (lhs instanceof DomainNode) {
                return 1;
            } else if (rhs instanceof DomainNode) {
                return -1;
            } else if (lhs instanceof PeerUnit &&rhs instanceof PeerUnit)  {
                // ST 类型：在线优先，其次 WENC 优先，最后按名称排序；其他同类型资源按索引排序。
                String peerType = ((PeerUnit)lhs).getResType();
                // Peer units of different resource types fall back to name order, so they are not
                // grouped by type.
                if (!peerType.equals(((PeerUnit)rhs).getResType())) {
                	return strCompare(lhs.getName(), rhs.getName());
                }

                if (!"ST".equals(((PeerUnit)lhs).getResType())) {
                	// For the same non-ST type, order is ascending resource index: indexes 3 and 5
                	// give -2, so the first sorts earlier.
                	return ((PeerUnit)lhs).getResIdx() - ((PeerUnit)rhs).getResIdx();
				}

                PeerUnit p1 = (PeerUnit) lhs;
                PeerUnit p2 = (PeerUnit) rhs;
                if (p1.isOnline() != p2.isOnline()) {
                    // Here the online states differ, so the online unit sorts first: an offline p1
                    // gives 1, and an online p1 with an offline p2 gives -1.
                    return !p1.isOnline() || p2.isOnline() ? 1 : -1;
                }

                if (p1.isWENC() == p2.isWENC()) {
                    return strCompare(lhs.getName(), rhs.getName());
                } else if (!p1.isWENC() && p2.isWENC()) {
                    return 1;
                } else if (p1.isWENC() && !p2.isWENC()) {
                    return -1;
                }
            }
            // Any pair not settled above, such as a peer unit paired with another node type, is
            // ordered by name.
            return strCompare(lhs.getName(), rhs.getName());
        }

        // Lowercases both names and compares them with a Chinese-locale Collator, so Latin letters
        // compare without case and Chinese names follow that locale's collation; a new Collator is
        // created on every call.
        private int strCompare(String s1, String s2) {
            Collator collator = Collator.getInstance(Locale.CHINA);
            return collator.compare(s1.toLowerCase(), s2.toLowerCase());
        }
    };

}
