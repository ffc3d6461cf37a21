/*
 * Holds a snapshot of a camera's motion capabilities and limits as public fields, and turns it
 * into bytes and back with Java serialization. create(CameraMotion) copies the values from a live
 * device, getSerializedData writes this object out, and create(byte[]) reads it back, accepting
 * only this class in the stream. Both byte conversions swallow exceptions and return null instead.
 */
package lorlelin.device.camera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class CameraMotionSpecifications implements Serializable
{
	/**
	 * Returns null if writing fails; the 100-byte buffer is only an initial size and grows as
	 * needed.
	 */
	public byte[] getSerializedData()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(100);
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(this);
			data = out.toByteArray();
		}
		catch(IOException e){}
		return data;
	}

	/**
	 * A null device yields an object holding the field defaults below rather than null.
	 */
	public static CameraMotionSpecifications create(CameraMotion cameraMotion)
	{
		if(cameraMotion == null)
		{
			return new CameraMotionSpecifications();
		}
		CameraMotionSpecifications cms = new CameraMotionSpecifications();

		cms.doesIncrementalPan = cameraMotion.doesIncrementalPan();
		cms.doesIncrementalTilt = cameraMotion.doesIncrementalTilt();
		cms.doesIncrementalZoom = cameraMotion.doesIncrementalZoom();
		cms.doesAbsolutePan = cameraMotion.doesAbsolutePan();
		cms.doesAbsoluteTilt = cameraMotion.doesAbsoluteTilt();
		cms.doesAbsoluteZoom = cameraMotion.doesAbsoluteZoom();

		cms.minPanIncrement = cameraMotion.getMinPanIncrement();
		cms.minTiltIncrement = cameraMotion.getMinTiltIncrement();
		cms.minZoomIncrement = cameraMotion.getMinZoomIncrement();

		cms.panMin = cameraMotion.getMinPan();
		cms.tiltMin = cameraMotion.getMinTilt();
		cms.zoomMin = cameraMotion.getMinZoom();

		cms.panMax = cameraMotion.getMaxPan();
		cms.tiltMax = cameraMotion.getMaxTilt();
		cms.zoomMax = cameraMotion.getMaxZoom();

		return cms;
	}
	/**
	 * Returns null when data is null, malformed, or names any class besides this one, because
	 * every exception is caught.
	 */
	public static CameraMotionSpecifications create(byte[] data)
	{
		CameraMotionSpecifications cms = null;
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInputStream objectIn = new ObjectInputStream(in)
			{
				// Rejecting other class names stops the stream from instantiating any type but
				// this one; all fields are primitives, so no further classes need resolving.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if(!CameraMotionSpecifications.class.getName().equals(desc.getName()))
					{
						throw new InvalidClassException(desc.getName(), "unexpected class");
					}
					return super.resolveClass(desc);
				}
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("proxy", "unexpected class");
				}
			};
			cms = (CameraMotionSpecifications)objectIn.readObject();
		}
		catch(Exception e){}
		return cms;
	}




	/**
	 * Defaults used when no device is given: every capability off, steps of 10, pan and tilt from
	 * -100 to 100, zoom from 0 to 100.
	 */
	public boolean doesIncrementalPan = false;
	public boolean doesAbsolutePan = false;
	public float minPanIncrement = 10;
	public float panMax = 100;
	public float panMin = -100;

	public boolean doesIncrementalTilt = false;
	public boolean doesAbsoluteTilt = false;
	public float minTiltIncrement = 10;
	public float tiltMax = 100;
	public float tiltMin = -100;

	public boolean doesIncrementalZoom = false;
	public boolean doesAbsoluteZoom = false;
	public float minZoomIncrement = 10;
	public float zoomMax = 100;
	public float zoomMin = 0;


	/**
	 * Round-trip check: zoomMax 42 is serialized and read back, printing "Value: 42.0" since the
	 * field is a float.
	 */
	public static void main(String args[])
	{
		CameraMotionSpecifications cms = new CameraMotionSpecifications();
		cms.zoomMax = 42;

		byte[] data = cms.getSerializedData();
		CameraMotionSpecifications cms2 = CameraMotionSpecifications.create(data);
		System.out.println("Value: " + cms2.zoomMax);
	}

}
