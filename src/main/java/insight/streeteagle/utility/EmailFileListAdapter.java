/*
 * Lists files by name in a RecyclerView and, when a name is tapped, opens an email chooser to send
 * that file as an attachment. onCreateViewHolder inflates one row per file, onBindViewHolder shows
 * the file name and binds a click to sendFile with the row's position, and sendFile builds the
 * email intent. The adapter keeps the caller's list and context as given and reads the list on
 * each bind and tap.
 */
package insight.streeteagle.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class EmailFileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<File> files;

    public EmailFileListAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new FileViewHolder(inflater.inflate(R.layout.email_text_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        viewHolder.file_name.setText(files.get(position).getName());
        viewHolder.file_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFile(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        TextView file_name;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            file_name = itemView.findViewById(R.id.file_name);
        }
    }

    /**
     * Does nothing when the file no longer exists. The message goes to the email_address string
     * resource, with the file name as subject and the file itself as EXTRA_STREAM.
     */
    public void sendFile(int pos) {
        if (files.get(pos).exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email_address)});
            Uri file = null;
            // From Android N a content URI from the FileProvider authority is used, since raw file
            // URIs cannot be handed to other apps there; older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                file = FileProvider.getUriForFile(context, "insight.streeteagle.utility.provider", files.get(pos));
            } else {
                file = Uri.fromFile(files.get(pos));
            }

            if (file != null) {
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_SUBJECT, files.get(pos).getName());
                intent.putExtra(Intent.EXTRA_TEXT, "Please find attachments.");
                intent.putExtra(Intent.EXTRA_STREAM, file);
                context.startActivity(Intent.createChooser(intent, "Email:"));
            }
        }
    }


}
