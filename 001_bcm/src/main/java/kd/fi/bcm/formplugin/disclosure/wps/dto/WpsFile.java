/*
 * Serializable bean that holds a file's metadata for JSON output with fastjson: id, name, version,
 * size, creator and modifier with their times, and a download URL. Fastjson takes property names
 * from the getters, so the download URL getter carries an explicit name. The two testlong
 * properties each name a custom serializer that decides how their long value is written.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class WpsFile implements Serializable {

    protected String id;
    protected String name;
    protected int version;
    protected int size;
    protected String creator;
    /**
     * Creation and modification times are stored as int, so any value set here must fit in 32
     * bits.
     */
    protected int create_time;
    protected String modifier;
    protected int modify_time;
    protected String download_url;

    /**
     * Written by CustomLongConvertSerializer as a raw long, and the field starts at a fixed
     * non-zero value instead of 0.
     */
    @JSONField(serializeUsing = CustomLongConvertSerializer.class)
    protected long testlong = 1679558918;
    /**
     * Has the same starting value, but CustomLong2ConvertSerializer writes it through
     * serializer.write.
     */
    @JSONField(serializeUsing = CustomLong2ConvertSerializer.class)
    protected long testlong2 = 1679558918;

    public void setId(String id)
    {
        this.id = id;
    }
    public String getId()
    {
        return this.id;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getName()
    {
        return this.name;
    }
    public void setVersion(int version)
    {
        this.version = version;
    }
    public int getVersion()
    {
        return this.version;
    }
    public void setSize(int size)
    {
        this.size = size;
    }
    public int getSize()
    {
        return this.size;
    }
    public void setCreator(String creator)
    {
        this.creator = creator;
    }
    public String getCreator()
    {
        return this.creator;
    }
    public void setCreate_time(int create_time)
    {
        this.create_time = create_time;
    }
    public int getCreate_time()
    {
        return this.create_time;
    }
    public void setModifier(String modifier)
    {
        this.modifier = modifier;
    }
    public String getModifier()
    {
        return this.modifier;
    }
    public void setModify_time(int modify_time)
    {
        this.modify_time = modify_time;
    }
    public int getModify_time()
    {
        return this.modify_time;
    }
    public void setDownload_url(String download_url)
    {
        this.download_url = download_url;
    }
    /**
     * The getter name differs from the field, so the JSON name is set explicitly to download_url.
     */
    @JSONField(name = "download_url")
    public String getDownloadUrl()
    {
        return this.download_url;
    }
    public void setTestlong(long testlong)
    {
        this.testlong = testlong;
    }
    public long getTestlong()
    {
        return this.testlong;
    }
    /**
     * Stores into testlong2 even though the parameter is named testlong.
     */
    public void setTestlong2(long testlong)
    {
        this.testlong2 = testlong;
    }
    public long getTestlong2()
    {
        return this.testlong2;
    }

}
