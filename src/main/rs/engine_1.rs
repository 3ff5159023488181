// Moves the particles: one kernel call per particle id. ScriptC_engine_1 is this script's binding,
// so the globals keep its slot order.
#pragma version(1)
#pragma rs java_package_name(triple.a.atomic.art.particles)
#pragma rs_fp_relaxed

rs_allocation mode;             // one int2: x is the PlayMode value
rs_allocation additionalBuffer; // float [0] rotation angle, [1] 1 on the first frame after a surface change
rs_allocation position;         // float2 per particle, in pixels, y up
rs_allocation velocity;         // float2 per particle, in pixels per step
rs_allocation scaled_position;  // two float2 per particle: the previous and the new position, in clip space
rs_allocation touches;          // float2 force centres, in pixels, y up
float dT;
int width;
int height;

// PlayMode values; AUTO (0) has no behaviour of its own: particles keep their velocity.
#define MODE_ATTRACT_1 1
#define MODE_RELEASE_ROTATE_2 2
#define MODE_RELEASE_STRAIGHT_3 3
#define MODE_RELEASE_BROWNIAN_4 4

static float2 toClip(float2 p) {
    return (float2){p.x / width * 2.f - 1.f, p.y / height * 2.f - 1.f};
}

void RS_KERNEL update_particle_kernel(uint32_t id) {
    int playMode = rsGetElementAt_int2(mode, 0).x;
    float angle = rsGetElementAt_float(additionalBuffer, 0);
    bool firstFrame = rsGetElementAt_float(additionalBuffer, 1) == 1.f;
    float2 pos = rsGetElementAt_float2(position, id);
    float2 vel = rsGetElementAt_float2(velocity, id);
    float2 centre = rsGetElementAt_float2(touches, 0);
    float2 old = pos;

    if (playMode == MODE_ATTRACT_1) {
        // Pulled toward every force centre, harder when near.
        uint32_t count = rsAllocationGetDimX(touches);
        for (uint32_t i = 0; i < count; i++) {
            float2 d = rsGetElementAt_float2(touches, i) - pos;
            vel += normalize(d) * dT * 0.2f / (1.f + length(d) * 0.002f);
        }
        vel *= 0.97f;
    } else if (playMode == MODE_RELEASE_ROTATE_2) {
        // Turned around the centre; the slowly growing angle sways the swirl in and out.
        float2 d = pos - centre;
        float2 tangent = (float2){-d.y, d.x};
        float2 swirl = normalize(tangent) * cos(angle) + normalize(d) * 0.3f * sin(angle);
        vel = vel * 0.9f + swirl * dT * 0.3f;
    } else if (playMode == MODE_RELEASE_STRAIGHT_3) {
        // Sent straight out from the centre.
        vel += normalize(pos - centre) * dT * 0.5f;
    } else if (playMode == MODE_RELEASE_BROWNIAN_4) {
        // Random kicks with damping.
        vel += (float2){rsRand(-1.f, 1.f), rsRand(-1.f, 1.f)} * dT * 0.05f;
        vel *= 0.95f;
    }

    // The first frame after a surface change draws dots, not streaks from the old surface.
    if (!firstFrame) {
        pos += vel;
    }

    // Particles bounce off the edges and stay within width and height.
    if (pos.x < 0.f || pos.x > width) {
        vel.x = -vel.x;
        pos.x = clamp(pos.x, 0.f, (float) width);
    }
    if (pos.y < 0.f || pos.y > height) {
        vel.y = -vel.y;
        pos.y = clamp(pos.y, 0.f, (float) height);
    }

    rsSetElementAt_float2(position, pos, id);
    rsSetElementAt_float2(velocity, vel, id);
    rsSetElementAt_float2(scaled_position, toClip(old), id * 2);
    rsSetElementAt_float2(scaled_position, toClip(pos), id * 2 + 1);
}
