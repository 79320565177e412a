// Stand-in for the image-cropper library's CropImageView: the library is not served here, so this
// holds only the resize option the project passes to CropImage.ActivityBuilder.setRequestedSize.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

	private CropImageView() {
	}

	/**
	 * How the cropped image is brought to the requested size.
	 */
	public enum RequestSizeOptions {
		/** Scale the crop down, keeping its aspect ratio, until it fits inside the requested size. */
		RESIZE_FIT
	}
}
