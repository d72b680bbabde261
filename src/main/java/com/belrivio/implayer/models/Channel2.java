package com.belrivio.implayer.models;

import java.util.List;

/**
 * A home-screen (preview) channel this app created, with the programs it inserted into it.
 */
public class Channel2 {
    private String name = "";
    private long id;
    private List<ChannelProgram> programs;
    private String nickname = "";

    public Channel2(String name, long id, List<ChannelProgram> programs, String nickname) {
        this.name = name;
        this.id = id;
        this.programs = programs;
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    /**
     * The channel row id of the TV provider.
     */
    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public List<ChannelProgram> getPrograms() {
        return programs;
    }

    public void setPrograms(List<ChannelProgram> programs) {
        this.programs = programs;
    }
}
