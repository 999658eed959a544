/*
 * Collects a name, email, subject and message, checks them on the device and sends them to the
 * app's web service. A click on submit validates the fields in order. If a network is available,
 * it builds a URL with the values in the query string and a form body carrying them as JSON, and
 * hands both to a SendMailTask; otherwise it offers a dialog to turn on Wi-Fi or mobile data. The
 * task fetches the reply off the main thread and, back on it, hides the progress bar and reports
 * the outcome with a toast, clearing the form on success.
 */
package com.drarera.cuckoo.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.network.WebServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContactFragment extends Fragment {

    private EditText nameField, emailField, subjectField, bodyField;
    private ProgressBar progressBar;
    private Button submitButton;
    /**
     * Kept as a field because the no-network dialog's mobile data button calls it after
     * onCreateView has returned.
     */
    private NetworkChecker networkHelper;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("ContactFragment","onCreateView");
        View rootView = inflater.inflate(R.layout.contact_fragment, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
        nameField = (EditText) rootView.findViewById(R.id.etName);
        emailField = (EditText) rootView.findViewById(R.id.etEmail);
        subjectField = (EditText) rootView.findViewById(R.id.etSubject);
        bodyField = (EditText) rootView.findViewById(R.id.etBody);
        submitButton = (Button) rootView.findViewById(R.id.btnSubmit);

        networkHelper = new NetworkChecker();

        submitButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Fields are checked in the order name, email (empty, then format), subject, body,
                // and only the first failing check gets an error, so a form with an empty name and
                // an empty body marks only the name.
                if (nameField.getText().toString().length() == 0){
                    nameField.setError(getString(R.string.Name_can_not_be_empty));
                }else if(emailField.getText().toString().length() == 0){
                    nameField.setError(null);
                    emailField.setError(getString(R.string.Email_can_not_be_empty));
                }else if(!isValidEmail(emailField.getText().toString())){
                    emailField.setError(getString(R.string.Enter_a_valid_email));
                }else if(subjectField.getText().toString().length() == 0) {
                    emailField.setError(null);
                    subjectField.setError(getString(R.string.Subject_can_not_be_empty));
                }else if(bodyField.getText().toString().length() == 0) {
                    subjectField.setError(null);
                    bodyField.setError(getString(R.string.Message_can_not_be_empty));
                }else {
                    bodyField.setError(null);
                    // The same four values go both into this JSON body and into the query string,
                    // all URL-encoded.
                    JSONObject mail = new JSONObject();
                    try {
                        mail.put("name",nameField.getText().toString());
                        mail.put("email",emailField.getText().toString());
                        mail.put("subject",subjectField.getText().toString());
                        mail.put("body",bodyField.getText().toString());

                        // No request starts when this check fails; the no-internet dialog is shown
                        // instead and the progress bar stays hidden.
                        if(networkHelper.isNetworkAvailable(getActivity())){
                            SendMailTask task = new SendMailTask();
                            // Passed as a String[] so doInBackground can cast its params back;
                            // query values are URL-encoded so user input cannot add parameters
                            task.execute(new String[]{getString(R.string.homepage)+"/index.php?option=com_cuckoo&task=service.email&tmpl=component&n="+URLEncoder.encode(nameField.getText().toString(), "UTF-8")+"&e="+URLEncoder.encode(emailField.getText().toString(), "UTF-8")+"&s="+URLEncoder.encode(subjectField.getText().toString(), "UTF-8")+"&b="+URLEncoder.encode(bodyField.getText().toString(), "UTF-8"),
                                    "mail="+URLEncoder.encode(mail.toString(), "UTF-8")});
                            // Shown once the task is queued; showResult hides it again whatever
                            // the reply.
                            progressBar.setVisibility(View.VISIBLE);
                        }else{
                            showNoInternetDialog();
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Log.d("email",mail.toString());
                }
            }
        });

        return rootView;
    }

    /**
     * Raw AsyncTask, so params arrive as Object[] and the result as Object; doInBackground and
     * onPostExecute cast them back to String[] and String.
     */
    class SendMailTask extends AsyncTask{
        // Taken while the fragment is attached; the reply may come after it has been left.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }
        /**
         * data[0] is the request URL and data[1] the encoded "mail=" body; a null from fetch is
         * passed on unchanged and shown as a failed send.
         */
        protected String sendRequest(String... data) {
            String url = data[0];
            String post = data[1];
            WebServiceClient client = new WebServiceClient(context, "Mozilla/5.0", url, post);
            String result = null;
            result = client.fetch();
            return result;
        }
        protected void showResult(String result) {
            progressBar.setVisibility(View.GONE);
            // A reply such as {"status":"1"}, or a numeric 1 that getString turns into "1", clears
            // all four fields; any other status gives the not-sent toast.
            if(result != null){
                try {
                    Log.d("ContactFragment", result);
                    JSONObject object = new JSONObject(result);
                    String status = getStatus(object);
                    if(status.equals("1")){
                        Toast.makeText(context, context.getString(R.string.messageSent), Toast.LENGTH_LONG).show();
                        bodyField.setText("");
                        emailField.setText("");
                        subjectField.setText("");
                        nameField.setText("");
                    }else{
                        Toast.makeText(context, context.getString(R.string.messageNotSent), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(context, context.getString(R.string.messageNotSent), Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        private String getStatus(JSONObject object) throws JSONException {
            return object.getString("status");
        }
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Cancel only closes the dialog, the Wi-Fi button opens the system Wi-Fi settings, and the
     * mobile data button hands over to NetworkChecker. In every case the send is not retried, so
     * the user must press submit again.
     */
    private void showNoInternetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle);
        builder.setMessage(getString(R.string.requestNetworkMsg))
                .setCancelable(true)
                .setTitle(getString(R.string.no_internet))
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(getString(R.string.connect_via)+getString(R.string.wifi), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.connect_via)+getString(R.string.mobile_data),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        networkHelper.enableMobileData(getActivity());

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
