package com.calnotix.chatui.ui.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.chat.model.ImageLocation
import com.bumptech.glide.Glide
import com.calnotix.chatui.R

/**
 * Shows the image of the ImageLocation extra (KEY_IMAGE_LOCATION) over the whole screen; a tap
 * closes it. Without the extra the screen stays empty.
 */
class FullImageActivity : AppCompatActivity() {

    companion object {
        const val KEY_IMAGE_LOCATION = "key_image_location"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image)
        val imageView = findViewById<ImageView>(R.id.iv_full_image)
        val location = intent.getSerializableExtra(KEY_IMAGE_LOCATION) as? ImageLocation
        Glide.with(this).load(location?.filepath).into(imageView)
        imageView.setOnClickListener { finish() }
    }
}
