/*
 * Shows the logged-in user's saved examinations as a searchable, sortable list and lets the user
 * open or delete them. The fragment and its inner adapter share one list, exams. loadExams refills
 * that list in place from FileManager, and sortExams reorders or regroups it and then re-applies
 * the search text. getView draws a section header wherever a row starts a new letter, month or
 * tag. Searching goes through the ListView text filter, whose Filter narrows the shared list by
 * name; tapping a row opens the photo or video viewer, and a long press asks before deleting.
 */
package com.britelin.deye.fragment.result;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.FileManager;
import com.britelin.deye.fragment.DeyeFragment;
import com.britelin.deye.model.Examination;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class ArchiveFragment extends DeyeFragment implements SearchView.OnQueryTextListener {
	
	/**
	 * ResultMultishotFragment.delete looks this fragment up by this tag to refresh its list.
	 */
	public static final String FRAGMENT_ID = "GalleryListFragment";
	
	/**
	 * The three values match the order of the sort dialog's options, so the index the user picks
	 * is stored in sort as is.
	 */
	private static final int SORT_NAME = 0;
	private static final int SORT_DATE = 1;
	private static final int SORT_TAG = 2;
	
	private ListView list;
	/**
	 * Shared with the adapter, which reads and rewrites this same object; it is cleared and
	 * refilled in place rather than replaced so the adapter keeps seeing it.
	 */
	private ArrayList<Examination> exams;
	private ArchiveListAdapter adapter;
	
	private int sort = SORT_NAME;
	
	/**
	 * Set by a long press and read by the dialog's positive button; the negative button clears it.
	 */
	private Examination examToDelete = null;
	
	/**
	 * Last search text, kept so onPrepareOptionsMenu can put it back into a rebuilt SearchView and
	 * sortExams can re-apply it after a reload.
	 */
	private String filterText = ""; 
	
	private DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	
	        	deleteCell(examToDelete);
	        	
	        	break;

	        case DialogInterface.BUTTON_NEGATIVE:
	        	
	        	examToDelete = null;
	        	
	        	break;
	        }
	    }
	};
	
	public static ArchiveFragment newInstance() {
		
		return new ArchiveFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		// A plain ListView with no layout file; each row comes from R.layout.row_archive through
		// the adapter.
		list = new ListView(getActivity());
		
		return list;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		exams = new ArrayList<Examination>();
		
		// The list starts empty here and is filled in onResume.
		adapter = new ArchiveListAdapter(getActivity(), exams);
		
		list.setAdapter(adapter);
		// Lets setFilterText route the search text to the adapter's getFilter.
		list.setTextFilterEnabled(true);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Positions index the shared list as it stands now, after filtering and sorting,
				// so the exam taken is the one on the tapped row.
				Examination exam = adapter.getExams().get(position);
				
				// Multishot exams open in the photo slider and all others in the video player;
				// both viewers receive only the exam name.
				if (exam.isMultishot) {
					
					showPhotosSlide(exam);
				}
				else {
					
					showVideo(exam);
				}
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				examToDelete = adapter.getExams().get(position);

				new AlertDialog.Builder(getActivity())
					.setMessage(R.string.sure_delete_exam)
					.setPositiveButton(android.R.string.yes, deleteDialogClickListener)
					.setNegativeButton(android.R.string.no, deleteDialogClickListener)
					.show().setCanceledOnTouchOutside(true);
				
				// Returning true consumes the long press so the normal click handler does not also
				// fire.
				return true;
			}
		});
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		loadExams();
		// sortExams reloads once more before sorting and then re-applies the filter text.
		sortExams();
		
		((MainActivity)getActivity()).currentFragment = this;
		
		getActivity().setTitle(R.string.archive_label);
	}
		
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);

		// Turns on the search and sort items for this screen.
		menu.findItem(R.id.menu_search).setVisible(true);
		menu.findItem(R.id.menu_sort).setVisible(true);
		
		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
	    
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	    searchView.setSubmitButtonEnabled(true);
	    searchView.setOnQueryTextListener(this);
	    
	    // Puts the stored query back into the new SearchView so a search typed earlier survives a
	    // menu rebuild; a non-empty query also expands the view.
	    searchView.setQuery(filterText, true);
	    
	    if (!filterText.isEmpty())
	    	searchView.setIconified(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			// Search needs no action here, since the SearchView handles it, and the item is
			// reported as handled.
			case R.id.menu_search:
				break;
			case R.id.menu_sort:
				
				String[] options = new String[]{
						getActivity().getResources().getString(R.string.sort_name),
						getActivity().getResources().getString(R.string.sort_date),
						getActivity().getResources().getString(R.string.sort_tag)
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.sort);	
				
				// Picking an option stores its index as the new sort mode and re-sorts; closing
				// the dialog changes nothing.
				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position of the selected item
						sort = which;
						
						sortExams();
					}
				});

				// Control falls into default, so after the dialog is shown the superclass result
				// is returned.
				builder.show().setCanceledOnTouchOutside(true);
				
				// falls through
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	private void sortExams() {
		
		// The adapter exists only after onActivityCreated; before that nothing is sorted.
		if (adapter != null) {
			// Every sort starts from a fresh, unfiltered load so that earlier filtering or tag
			// clones do not carry over.
			loadExams();
						
			// Tag mode puts one clone of an exam into each of its tag groups, with tagForSort set
			// to that tag, and untagged exams go to "Not Tagged". An exam tagged A and B therefore
			// shows twice, once under each header.
			if (sort == SORT_TAG) { // group by tags because there can be multiple tags for an exam
			
				HashMap<String, ArrayList<Examination>> map = new HashMap<String, ArrayList<Examination>>();
				
				try {

					for (Examination e : exams) {
						
						ArrayList<String> tags = FileManager.getTags(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), e.examName);

						if (tags.size() == 0) {

							Examination e2 = (Examination)e.clone();
							
							e2.tagForSort = "Not Tagged";
							
							ArrayList<Examination> tagged = map.get(e2.tagForSort);
							
							if (tagged == null) {
								
								tagged = new ArrayList<Examination>();
								map.put(e2.tagForSort, tagged);
							}
							
							tagged.add(e2);
						}
						else {
							
							for (String tag : tags) {

								Examination e2 = (Examination)e.clone();

								e2.tagForSort = tag;
								
								ArrayList<Examination> tagged = map.get(e2.tagForSort);

								if (tagged == null) {

									tagged = new ArrayList<Examination>();
									map.put(e2.tagForSort, tagged);
								}

								tagged.add(e2);
							}
						}
					}
				} catch (CloneNotSupportedException exception) {}
				
				// Groups are appended in HashMap iteration order, and rows inside a group keep
				// load order. notifyDataSetChanged is needed because the list was changed
				// directly.
				exams.removeAll(exams);
				
				for (ArrayList<Examination> group : map.values())
					exams.addAll(group);
				
				adapter.notifyDataSetChanged();
			}
			else {
			
				// Name mode sorts by name ascending, while date mode compares rhs to lhs so the
				// newest timestamps come first. adapter.sort sorts the shared list and notifies
				// the view.
				adapter.sort(new Comparator<Examination>() {

					@Override
					public int compare(Examination lhs, Examination rhs) {

						int compare = 0;

						switch (sort) {
						case SORT_NAME:

							compare = lhs.name.compareTo(rhs.name);

							break;
						case SORT_DATE:

							compare = rhs.timeStamp.compareTo(lhs.timeStamp);

							break;
						}

						return compare;
					}
				});
			}
			
			// Re-applies the search text, since the reload above put every exam back.
			list.setFilterText(filterText);
		}
	}
	
	private void showVideo(Examination exam) {
		
		Bundle bundle = new Bundle();
		// The viewer rebuilds the exam from this examName argument.
		bundle.putString("examName", exam.examName);
			
		ResultVideoFragment fragment = ResultVideoFragment.newInstance();
		
		((MainActivity)getActivity()).showFragment(fragment, ResultVideoFragment.FRAGMENT_ID, bundle);
	}
	
	private void showPhotosSlide(Examination exam) {
		
		Bundle bundle = new Bundle();
		bundle.putString("examName", exam.examName);

		ResultMultishotFragment fragment = ResultMultishotFragment.newInstance();
		
		((MainActivity)getActivity()).showFragment(fragment, ResultMultishotFragment.FRAGMENT_ID, bundle);
	}
	
	/**
	 * Package-private so ResultMultishotFragment can refresh this list after deleting an exam; it
	 * does not notify the adapter itself.
	 */
	void loadExams() {
		
		ArrayList<String> tempString = FileManager.getExams(((MainActivity)getActivity()).getLoggedUser().getUsernameHash());
		ArrayList<Examination> examsFiltered = new ArrayList<Examination>();

		for (String name : tempString) {
			
			examsFiltered.add(new Examination(getActivity(), name));
		}
		
		// exams is still null if this runs before onActivityCreated has created it.
		if (exams == null)
			exams = new ArrayList<Examination>();
		
		// removeAll with the list itself empties it while keeping the same object the adapter
		// holds.
		exams.removeAll(exams);
		
		exams.addAll(examsFiltered);
	}
	
	private void deleteCell(Examination exam) {
			
		// The exam's files are removed first, then the list is rebuilt from what is left on disk.
		FileManager.deleteExam(((MainActivity)getActivity()).getLoggedUser().getUsernameHash(), exam.examName);
		
		loadExams();
		sortExams();
	}
	
	/**
	 * Has no list field of its own: getCount, getExams, getView and the filter all use the
	 * fragment's exams, the same object that is passed to super.
	 */
	private class ArchiveListAdapter extends ArrayAdapter<Examination> implements Filterable {
		
		private final Context context;
		
		public ArchiveListAdapter(Context context, ArrayList<Examination> exams) {
			super(context, R.layout.row_archive, exams);
			
			this.context = context;
		}
		
		@Override
		public int getCount() {
			
			return exams.size();
		}
		
		public ArrayList<Examination> getExams() {
			
			return exams;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 
			// A new row is inflated on every call and convertView is not reused, so each row
			// starts from the layout's default state.
			View rowView = inflater.inflate(R.layout.row_archive, parent, false);
			
			if (position < exams.size()) {
				
				Examination e = exams.get(position);
				
				if (e != null) {
					
					// The header is shown unless the previous row belongs to the same group, and
					// the first row always has one. In name mode, "anna" after "Alex" gets no
					// header because the first letters match when case is ignored.
					rowView.findViewById(R.id.archive_header).setVisibility(View.VISIBLE);
					
					if (sort == SORT_NAME) {
						
						if (position > 0) {

							Examination ePrev = exams.get(position - 1);

							if (!String.valueOf(ePrev.name.charAt(0)).equalsIgnoreCase(String.valueOf(e.name.charAt(0))))
								((TextView)rowView.findViewById(R.id.archive_header)).setText(String.valueOf(e.name.charAt(0)).toUpperCase());
							else
								rowView.findViewById(R.id.archive_header).setVisibility(View.GONE);

						} else
							((TextView)rowView.findViewById(R.id.archive_header)).setText(String.valueOf(e.name.charAt(0)).toUpperCase());
					}
					else if (sort == SORT_DATE) {
						
						if (position > 0) {

							Examination ePrev = exams.get(position - 1);

							if (!ePrev.getMonth().equalsIgnoreCase(e.getMonth()))
								((TextView)rowView.findViewById(R.id.archive_header)).setText(e.getMonth());
							else
								rowView.findViewById(R.id.archive_header).setVisibility(View.GONE);

						} else
							((TextView)rowView.findViewById(R.id.archive_header)).setText(e.getMonth());
					}
					else if (sort == SORT_TAG) {
						
						if (position > 0) {

							Examination ePrev = exams.get(position - 1);

							if (!ePrev.tagForSort.equalsIgnoreCase(e.tagForSort))
								((TextView)rowView.findViewById(R.id.archive_header)).setText(e.tagForSort.toUpperCase());
							else
								rowView.findViewById(R.id.archive_header).setVisibility(View.GONE);

						} else
							((TextView)rowView.findViewById(R.id.archive_header)).setText(e.tagForSort.toUpperCase());
					}
					
					((TextView)rowView.findViewById(R.id.archive_text1)).setText(e.name);
					
					// The date line keeps the layout's text when the exam has no date;
					// SimpleDateFormat with no pattern uses the default locale's format.
					if (e.getDate() != null)
						((TextView)rowView.findViewById(R.id.archive_text2)).setText(new SimpleDateFormat().format(e.getDate()));
					
					// Only "L" and "R" change the eye image; any other value keeps the layout's
					// default.
					if (e.eye != null && e.eye.equals("L"))
						((ImageView)rowView.findViewById(R.id.archive_eye)).setImageResource(R.drawable.eye_left_blue);
					else if (e.eye != null && e.eye.equals("R"))
						((ImageView)rowView.findViewById(R.id.archive_eye)).setImageResource(R.drawable.eye_right_blue);
				}
			}

			return rowView;
		}
		
		@Override
		public Filter getFilter() {
			
			// The filter runs on a worker thread: it reads a copy, taken here on the main thread,
			// since the main thread reloads the list while it runs.
			final ArrayList<Examination> toFilter = new ArrayList<Examination>(exams);
			
			return new Filter() {
				
				@Override
			    protected void publishResults(CharSequence constraint, FilterResults results) {

					// Replaces the shared list's contents with the matches and redraws. Because
					// the next getFilter call copies this narrowed list, onQueryTextChange reloads
					// everything before filtering again.
					exams.removeAll(exams);
					
					if (results.values != null)
						exams.addAll((ArrayList<Examination>)results.values);
					
					notifyDataSetChanged();
			    }

				@Override
			    protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults results = new FilterResults();

					final ArrayList<Examination> filteredArrayNames = new ArrayList<>();
					
					// Matching is a case-insensitive substring test on the name, and an empty
					// constraint keeps every exam. For "ann", "Joanne" matches and "Ana" does not.
					constraint = constraint.toString().toLowerCase();
					
					for (Examination e : toFilter) {

						if (e.name.toLowerCase().contains(constraint.toString()))
							filteredArrayNames.add(e);
					}
					
					results.count = filteredArrayNames.size();
					results.values = filteredArrayNames;

					return results;
			    }
			};
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {

		// Each keystroke reloads, re-sorts and re-filters from the full set, so deleting
		// characters brings back exams that an earlier filter removed.
		filterText = newText;
		
		loadExams();
		sortExams();
		
		// An empty query clears the filter so that all exams show.
		if (TextUtils.isEmpty(filterText))
			list.clearTextFilter();
		else
			list.setFilterText(filterText);
		
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Returning false leaves submit handling to the SearchView's default action.
		return false;
	}
}
