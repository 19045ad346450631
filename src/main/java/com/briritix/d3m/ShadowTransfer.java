/*
 * Drag-and-drop transfer for a shadow supplier DN and context prefix DN, carrying them between
 * windows as bytes under one registered type name. javaToNative stamps the sending application's
 * ID into the Data and writes the ID and both DNs as a byte array. nativeToJava reads them back in
 * the same order and flags whether the drop came from the same running application. Both methods
 * use the single shared instance.
 */
package com.briritix.d3m;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * DND for shadow area objects.  Used to transfer shadow supplier and context
 * prefix between windows.
 */
public class ShadowTransfer extends ByteArrayTransfer {

    private static final Logger logger = Logger.getLogger();

    /**
     * Data object to transfer between Shadow areas.
     */
    public static class Data { 
        /**
         * Set only by nativeToJava, by comparing the received ID with this application's ID.
         */
        public boolean isSameApp;
        public long appID;
        public DN supplierDN;
        public DN prefixDN;
        /**
         * Not part of the byte form, so on the receiving side it keeps its default of false.
         */
        public boolean master;
        public Data() {
        }
        public Data(DN supplierDN, DN prefixDN, boolean master) {
            this.supplierDN = supplierDN;
            this.prefixDN = prefixDN;
            this.master = master;
        }
    }
    
    private static final ShadowTransfer instance_ = new ShadowTransfer();

    private static final String dndStr_ = "D3M_SHADOW_DND";
    
    /**
     * Registered once when the class loads; getTypeIds hands this ID to SWT for matching.
     */
    private static final int dndID_ = ShadowTransfer.registerType(dndStr_);

    private ShadowTransfer() {
    }

    public static ShadowTransfer getInstance() {
        return instance_;
    }

    @Override
    public void javaToNative(Object object, TransferData transferData) {
        if (!validate(object)) {
            throw logger.fatal("Invalid object passed to ShadowTransfer");
        }
        if (!isSupportedType(transferData)) {
            throw logger.fatal("Non-" + 
                    dndStr_ + "transfer type passed to ShadowTransfer");
        }
        
        Data toWrite = (Data)object;
        // The caller's Data object is modified here, so the receiver can tell which application
        // sent it.
        toWrite.appID = D3MApp.appID;
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        try {
            // The byte layout is a long ID followed by two modified-UTF-8 strings, and
            // nativeToJava must read them in exactly this order.
            dos.writeLong(toWrite.appID);
            dos.writeUTF(toWrite.supplierDN.toString());
            dos.writeUTF(toWrite.prefixDN.toString());
            // DataOutputStream writes straight into the byte stream, so the bytes are complete
            // before the stream is closed.
            super.javaToNative(bos.toByteArray(), transferData);
            dos.close();
        } catch (IOException e) {
            throw logger.unexpected(e);
        }
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        if (!isSupportedType(transferData)) {
            throw logger.fatal("Non-" + 
                    dndStr_ + "transfer type passed to ShadowTransfer");
        }
        
        // The superclass gives null when no data is available, and that null is passed on to the
        // caller.
        byte[] dataArr = (byte[])super.nativeToJava(transferData);
        if (dataArr == null) {
            return null;
        }
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dataArr);
            DataInputStream dis = new DataInputStream(bis);
            Data data = new Data();
            data.appID = dis.readLong();
            data.supplierDN = new DN(dis.readUTF());
            data.prefixDN = new DN(dis.readUTF());
            // Equal IDs mean the drag started in this same running application.
            data.isSameApp = (data.appID == D3MApp.appID);
            dis.close();
            return data;
        } catch (IOException e) {
            return null;
        } catch (BadDNException e) {
            return null;
        }
    }

    protected String[] getTypeNames() {
        return new String[] {dndStr_};
    }

    protected int[] getTypeIds() {
        return new int[] { dndID_ };
    }

    protected boolean validate(Object object) {
        if (object == null || !(object instanceof Data)) {
            return false;
        }
        return true;
    }
}
