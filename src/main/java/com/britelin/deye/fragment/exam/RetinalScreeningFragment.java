package com.britelin.deye.fragment.exam;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.fragment.DeyeFragment;

/**
 * This is the retinal screening fragment
 * @see com.britelin.deye.fragment.DeyeFragment
 *
 */
public class RetinalScreeningFragment extends DeyeFragment
{

	/**
	 * Key under which this fragment is identified; keep it unique among fragments.
	 */
	public static final String FRAGMENT_ID = "RetinalScreeningFragment"; //The id of this fragment

	/* The text fields of the form. */
	private EditText examName;

	//BUTTONS AND OBJECT VIEWS IMAGE
	private ImageView mLeftEye, mRightEye;
	private ImageView mMultishotCheck, mVideoCheck;

	//EYE CHOOSING
	private final int LEFT_EYE_CHOOSEN = 0, RIGHT_EYE_CHOOSEN = 1;
	/**
	 * Starts on the right eye. onResume repaints both eye icons from this value, so it must only
	 * hold LEFT_EYE_CHOOSEN or RIGHT_EYE_CHOOSEN.
	 */
	private int mEyeChoosen = RIGHT_EYE_CHOOSEN;

	//EXAM CHOOSING
	private final int MULTISHOT_CHOOSEN = 0, VIDEO_CHOOSEN = 1;
	/**
	 * Starts on multishot. Must only hold MULTISHOT_CHOOSEN or VIDEO_CHOOSEN, since onResume and
	 * the start listener treat anything other than one value as the other.
	 */
	private int mExamChoosen = MULTISHOT_CHOOSEN;


	/**
	 * This is a factory method to help the fragment instantiation.
	 *
	 * @return the new retinal screening fragment
	 */
	public static RetinalScreeningFragment newInstance()
	{
		return new RetinalScreeningFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so that onPrepareOptionsMenu is called and the settings item is shown.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container
			, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.retinal_screening_fragment_layout
				, container, false);

		//Look for the fields of the form and instantiate them.


		// RETINAL SCREENING FUNCTIONS
		//EYE CHOOSING CHREATION
		examName = (EditText) v.findViewById(R.id.patient_name);
		// The keyboard shows a Done action for the exam name field.
		examName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mLeftEye = (ImageView) v.findViewById(R.id.eye_left);
		mLeftEye.setOnClickListener(mEyeChoosenListener);
		mRightEye = (ImageView) v.findViewById(R.id.eye_right);
		mRightEye.setOnClickListener(mEyeChoosenListener);

		//EXAM CHOOSING CHECKs
		mMultishotCheck = (ImageView) v.findViewById(R.id.check_multishot);
		mVideoCheck = (ImageView) v.findViewById(R.id.check_video);

		//EXAM CHOOSING CONTAINERs
		LinearLayout mMultishotLayout = (LinearLayout) v.findViewById(R.id.layout_multishot);
		LinearLayout mVideoLayout = (LinearLayout) v.findViewById(R.id.layout_video);
		mMultishotLayout.setOnClickListener(mExamListener);
		mVideoLayout.setOnClickListener(mExamListener);

		//START EXAM
		Button mStartExam = (Button) v.findViewById(R.id.start);
		mStartExam.setOnClickListener(mStartExaminationListener);

		// Captured when the view is created. The listener below casts it to MainActivity, so the
		// host must be a MainActivity.
		final Context context = getActivity();
		v.findViewById(R.id.view_container).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only if it is taking text and some view has focus,
				// because getCurrentFocus() may return null.
				if (imm.isAcceptingText())
				{
					if (context != null)
					{
						if (((MainActivity) context).getCurrentFocus() != null)
						{
							imm.hideSoftInputFromWindow(((MainActivity) context)
											.getCurrentFocus().getWindowToken()
									, 0);
						}
					}

				}
			}
		});

		return v;
	}




	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		menu.findItem(R.id.menu_settings).setVisible(true);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		((MainActivity) getActivity()).currentFragment = this;
		getActivity().setTitle(R.string.retinal_screening_label);

		// The views are rebuilt from the layout in onCreateView, so the selection icons are
		// restored here from the stored choices.
		if (mEyeChoosen == LEFT_EYE_CHOOSEN)
		{
			mLeftEye.setImageResource(R.drawable.eye_selected);
			mRightEye.setImageResource(R.drawable.eye_normal);
		}
		else
		{
			mRightEye.setImageResource(R.drawable.eye_selected);
			mLeftEye.setImageResource(R.drawable.eye_normal);
		}

		if (mExamChoosen == MULTISHOT_CHOOSEN)
		{
			mMultishotCheck.setImageResource(R.drawable.check_on);
			mVideoCheck.setImageResource(R.drawable.check_off);
		}
		else
		{
			mMultishotCheck.setImageResource(R.drawable.check_off);
			mVideoCheck.setImageResource(R.drawable.check_on);
		}
	}

	/**
	 * This listener check the choose of the eye we want to inspect.
	 * Can be LEFT or RIGHT.
	 * At the moment the default one is the right eye.
	 */
	private OnClickListener mEyeChoosenListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.eye_left)
			{
				// Tapping the eye that is already selected does nothing. Any view other than
				// eye_left is treated as the right eye.
				if (mEyeChoosen == RIGHT_EYE_CHOOSEN)
				{
					mEyeChoosen = LEFT_EYE_CHOOSEN;
					mLeftEye.setImageResource(R.drawable.eye_selected);
					mRightEye.setImageResource(R.drawable.eye_normal);
				}
			}
			else
			{
				if (mEyeChoosen == LEFT_EYE_CHOOSEN)
				{
					mEyeChoosen = RIGHT_EYE_CHOOSEN;
					mRightEye.setImageResource(R.drawable.eye_selected);
					mLeftEye.setImageResource(R.drawable.eye_normal);
				}
			}
		}
	};

	/**
	 * This listener listen which kind of exam we want to start.
	 * Can be multishot (loops) or video exam.
	 * At the moment the default one is multishot.
	 */
	private OnClickListener mExamListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Tapping the exam that is already selected does nothing. Any view other than
			// layout_multishot is treated as video.
			if (v.getId() == R.id.layout_multishot)
			{
				if (mExamChoosen == VIDEO_CHOOSEN)
				{
					mExamChoosen = MULTISHOT_CHOOSEN;
					mMultishotCheck.setImageResource(R.drawable.check_on);
					mVideoCheck.setImageResource(R.drawable.check_off);
				}
			}
			else
			{
				if (mExamChoosen == MULTISHOT_CHOOSEN)
				{
					mExamChoosen = VIDEO_CHOOSEN;
					mMultishotCheck.setImageResource(R.drawable.check_off);
					mVideoCheck.setImageResource(R.drawable.check_on);
				}
			}
		}
	};

	/**
	 * This listener tries to start the examination.
	 */
	private OnClickListener mStartExaminationListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Only an empty name is rejected. A name made only of spaces passes this check.
			if (examName.getText().toString().isEmpty())
			{
				examName.setError
						(getActivity().getResources().getString(R.string.error_patient));
			}
			else
			{
				Bundle bundle = new Bundle();
				// The receiver reads these keys. "eye" is "L" or "R", and "isMultishot" is true
				// unless video was chosen.
				bundle.putString("eye", mEyeChoosen == LEFT_EYE_CHOOSEN ? "L":"R");
				bundle.putString("examName", examName.getText().toString());
				bundle.putBoolean("isMultishot", mExamChoosen != VIDEO_CHOOSEN);
				((MainActivity) getActivity()).showExam(bundle);
			}
		}
	};
}
