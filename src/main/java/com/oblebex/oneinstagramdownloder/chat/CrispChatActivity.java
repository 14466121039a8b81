/*
 * Shows the chat screen, whose whole content comes from the activity_crisp_chat layout.
 */
package com.oblebex.oneinstagramdownloder.chat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.oblebex.oneinstagramdownloder.R;

public class CrispChatActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crisp_chat);
    }
}
