/*
 * Marks an input field as invalid and shows a coloured message label, then clears both on their
 * own once the user's text becomes valid. setError shows the label through showResultMessage, sets
 * the field's inline error and focus, and attaches at most one ErrorWatcher per field. A shared
 * weak map records which fields have a watcher, so repeated setError calls do not stack listeners.
 */
package evviVel.Utilities;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class Validator
{
    /**
     * The label is passed to showResultMessage before any null check, so it must not be null even
     * when the field is.
     */
    public static void setError(EditText e, TextView editErrorMessageLabel, String errorMessage, String pattern)
    {
        showResultMessage(editErrorMessageLabel, errorMessage, true);
        if (e != null)
        {
            e.setError(errorMessage);
            e.requestFocus();
            // While a watcher is already attached, the pattern given on this call is ignored and
            // the earlier watcher's pattern stays in force.
            if (!ErrorWatcher.isWatching(e))
            {
                e.addTextChangedListener((new ErrorWatcher(e, editErrorMessageLabel, pattern)));
            }
        }
    }

    public static void showResultMessage(TextView txt, String message, boolean isError)
    {
        txt.setText(message);
        txt.setVisibility(View.VISIBLE);
        // An error gets red text on a pale red background, and success gets green text on a pale
        // green background.
        if (isError)
        {
            txt.setTextColor(Color.RED);
            txt.setBackgroundColor(Color.rgb(255, 200, 200));
        }
        else
        {
            txt.setTextColor(Color.rgb(30, 150, 30));
            txt.setBackgroundColor(Color.rgb(200, 255, 200));
        }
    }


    // Clears the error once the input is empty-pattern or matches the pattern, then detaches itself.
    private static class ErrorWatcher implements TextWatcher
    {
        private EditText mEditText;
        private TextView mErrorMessageLabel;
        private String mPattern;
        /**
         * Shared across all watchers and keyed by the field; an entry exists exactly while a
         * watcher is attached to that field. The keys are weak, so a closed screen's fields are not
         * kept alive by this map.
         */
        private static Map<EditText, Boolean> currentViews = new WeakHashMap<>();


        public ErrorWatcher(EditText mCurrentView, TextView editErrorMessageLabel, String pattern)
        {
            mEditText = mCurrentView;
            mErrorMessageLabel = editErrorMessageLabel;
            mPattern = pattern;
            currentViews.put(mEditText, true);
        }

        public void afterTextChanged(Editable s)
        {
            // String.matches needs the whole text to match. For example, with pattern "\\d{4}",
            // the input "123" keeps the error and "1234" clears it.
            if ((mPattern.isEmpty()) || (s.toString().matches(mPattern)))
            {
                mEditText.setError(null);
                mEditText.removeTextChangedListener(ErrorWatcher.this);
                // Removing the map entry lets a later setError on this field attach a new watcher.
                currentViews.remove(mEditText);
                if (mErrorMessageLabel != null)
                {
                    mErrorMessageLabel.setText("");
                    mErrorMessageLabel.setVisibility(View.GONE);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public static boolean isWatching(EditText input)
        {
            return (currentViews.get(input) != null);
        }
    }
}
